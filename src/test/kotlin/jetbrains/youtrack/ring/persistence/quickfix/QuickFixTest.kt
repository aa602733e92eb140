/*
 * Checks that Hub mapping quick fixes, logged with an error in the persistent export log,
 * re-export or repair the entity in Hub once applied. The helper applied logs an error that
 * carries a new fix, finds that message by its text and applies the fix, all in one transaction.
 * assertApplied then checks the result in a fresh transaction. System.nanoTime makes each run's
 * logins, names and fake Hub ids unique, so runs against the shared host don't clash.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.XdMessageSeverity
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class QuickFixTest {
    /** Logs an error with the fix as the diagnostics job does, then applies it as the export log REST update does. */
    private fun applied(text: String, fix: () -> XdHubMappingQuickFix): XdExportMessage = tx {
        // fix is a lambda so the persistent fix entity is created inside this transaction,
        // together with the log entry that owns it.
        persistentLog.error(text, fix())
        // The message is found by its text, so each call needs a unique text; with duplicates,
        // first() would take whichever match comes first.
        XdExportMessage.all().filter { it.message eq text }.first().apply { applyQuickFix() }
    }

    private fun assertApplied(message: XdExportMessage) = tx {
        // An applied fix turns the message into INFO and drops its quickfix link. The message text
        // is the assertion message, so a failure names the fix.
        assertEquals(XdMessageSeverity.INFO, message.severity, message.message)
        assertNull(message.quickfix)
    }

    @Test
    fun `mapping quick fixes re-export the entity to Hub`() {
        val n = System.nanoTime()
        val user = tx { XdUser.new { login = "fix$n" } }
        val group = tx { XdUserGroup.new("Fix $n") }
        val role = tx { XdRole.new { name = "Fix $n" } }
        val project = tx { XdProject.new { name = "Fix $n"; shortName = "FIX$n" } }
        val entities = listOf<XdEntity>(user, group, role, project)
        // Points every entity at a Hub id that Hub doesn't have. This is the broken mapping each
        // fix must repair.
        tx { entities.forEach { it.hubUuid = "gone-$n" } }

        assertApplied(applied("user $n") { XdUserMappingQuickFix.new(user) })
        assertApplied(applied("group $n") { XdGroupMappingQuickFix.new(group) })
        assertApplied(applied("role $n") { XdRoleMappingQuickFix.new(role) })
        assertApplied(applied("project $n") { XdProjectMappingQuickFix.new(project) })
        tx {
            // No entity was removed and none kept the fake id, so each one got a new Hub id.
            assertFalse(entities.any { it.isRemoved || it.hubUuid == "gone-$n" })
            val c = hubSide
            // The Hub records under the new ids carry the local values: login fix<n> for the user,
            // and name Fix <n> for the group, the role and the project. The project is read as a
            // Hub resource.
            assertEquals(listOf("fix$n", "Fix $n", "Fix $n", "Fix $n"), listOf(
                    c.userClient.getUser(user.hubUuid!!, null)!!.login, c.userGroupClient.getUserGroup(group.hubUuid!!, null)!!.name,
                    c.roleClient.getRole(role.hubUuid!!, null)!!.name, c.resourceClient.getResource(project.hubUuid!!, null)!!.name))
        }
    }

    @Test
    fun `Hub resource quick fixes rename the Hub project and delete unknown resources`() {
        val n = System.nanoTime()
        val project = tx { XdProject.new { name = "Located $n"; shortName = "LOC$n" } }
        // Follows the project's Hub resource to the id of its Hub project.
        val hubProject = hubSide.resourceClient.getResource(tx { project.hubUuid }!!, null)!!.project!!.id!!
        hubSide.projectClient.updateProject(hubProject, ProjectJSON().apply { name = "Elsewhere $n" })
        // Waits until the local Hub data sees the new name, so the location fix meets a real
        // mismatch.
        TestHost.awaitSynced { tx { ringApi.projectDAO.get(hubProject)?.name == "Elsewhere $n" } }
        assertApplied(applied("location $n") { XdResourceLocationQuickFix.new(project) })
        // The fix renamed the Hub project back to the local name.
        assertEquals("Located $n", hubSide.projectClient.getProject(hubProject, null)!!.name)

        val service = ServiceJSON().apply { id = tx { ringSettings.serviceId } }
        // A Hub resource of this service with no local project behind it.
        val resource = hubSide.resourceClient.createResource(ResourceJSON().apply { name = "Stray $n"; key = "STRAY$n"; this.service = service }, null)
        assertApplied(applied("unknown $n") { XdUnknownResourceQuickFix.new(resource.id!!, "STRAY$n") })
        // The unknown-resource fix deleted it from Hub, so the lookup gives null.
        assertNull(hubSide.resourceClient.getResource(resource.id!!, null))
    }
}
