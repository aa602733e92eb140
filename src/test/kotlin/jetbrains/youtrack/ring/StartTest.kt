/*
 * Checks the state a fresh start leaves behind. The integration is enabled and the remote API is
 * up and running. Every default role exists locally with a Hub id whose Hub role has the same
 * name. The root user is in Hub under login root.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {

    @Test
    fun `start connects, registers the service and exports local roles and users`() {
        TestHost.host
        assertTrue(ringConfig.isEnabled)
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())

        // startup export: the default roles and root are in Hub, linked by Hub id
        tx {
            // Local roles are matched to DefaultRole by name. The count check fails if a default
            // role is missing or duplicated locally.
            val defaults = XdRole.all().toList().filter { role -> DefaultRole.values().any { it.name == role.name } }
            assertEquals(DefaultRole.values().size, defaults.size)
            defaults.forEach { role ->
                val hubRole = hubSide.roleClient.getRole(role.hubUuid!!, null)
                assertEquals(role.name, hubRole!!.name)
            }
            // first throws if there is no root user, so its absence fails the test here.
            val root = XdUser.all().toList().first { it.root }
            assertEquals("root", hubSide.userClient.getUser(root.hubUuid!!, null)!!.login)
        }
    }
}
