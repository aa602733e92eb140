/*
 * Deletes a user group and checks that the captured log holds an INFO line from the audit logger.
 * The line must name the entity listener, the UserGroup type and the removal, followed by DELETE.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.TestHost.captureLog
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemovalAuditActivityTest {

    @Test
    fun `a replicated removal is audited as removed`() {
        val group = tx { XdUserGroup.new("Audited ${System.nanoTime()}") }
        val lines = captureLog { tx { group.delete() } }
        assertTrue(lines.any { "INFO jetbrains.youtrack.ring.audit [Entity listener: UserGroup removed] - DELETE " in it }, lines.toString())
    }
}
