package jetbrains.youtrack.ring

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {

    @Test
    fun `start registers the service, exports local data and follows Hub`() {
        TestHost.host
        assertTrue(ringConfig.isEnabled)
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, hubApiStatus.get())

        // startup export: local roles and users are in Hub, linked by Hub id
        tx {
            XdRole.all().toList().forEach { role ->
                val hubRole = hubSide.roleClient.getRole(role.hubUuid!!, null)
                assertEquals(role.name, hubRole!!.name)
            }
            val root = XdUser.all().toList().first { it.root }
            assertEquals("root", hubSide.userClient.getUser(root.hubUuid!!, null)!!.login)
        }

        // a role made in Hub arrives locally
        val name = "Hub role ${System.nanoTime()}"
        hubSide.roleClient.createRole(RoleJSON().apply { this.name = name; description = "made in Hub" }, null)
        TestHost.awaitSynced { tx { XdRole.all().filter { it.name eq name }.firstOrNull() != null } }
        assertNotNull(hubSide.roleClient.getRolePage(Filter().apply { query("name: {$name}") }, null).items.single().id)
    }
}
