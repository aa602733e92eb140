/*
 * Checks that asking whether the guest user holds a role name Hub has no record of answers false
 * rather than failing. Both the global check and the check for a newly created project are
 * covered.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.service.userService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RoleCheckTest {

    @Test
    fun `a role name Hub does not know is a role nobody holds`() {
        val n = System.nanoTime()
        tx {
            val project = XdProject.new { name = "Roles $n"; shortName = "RL$n" }
            assertFalse(security.hasRole(userService.guest, "No role $n"))
            assertFalse(security.hasRole(userService.guest, project.entity, "No role $n"))
        }
    }
}
