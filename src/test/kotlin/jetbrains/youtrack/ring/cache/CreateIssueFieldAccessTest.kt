/*
 * Checks that read access to a public custom field follows a create-issue right granted only in
 * Hub. A local project with one field is made; in Hub a role holding only CREATE_ISSUE is given to
 * user b on that project, while user a gets nothing. The test waits until local security shows b's
 * right, forces one full rebuild of the custom fields cache, and expects only b to read the field.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess.UNSORTED_READ
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUserResolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CreateIssueFieldAccessTest {

    @Test
    fun `users apart only in create-issue projects keep apart field access`() {
        val n = System.nanoTime()
        val (project, field) = tx {
            val p = XdProject.new { name = "Fields $n"; shortName = "FD$n" }
            p to XdProjectCustomField.new { prototype = XdCustomFieldPrototype.new { name = "Field $n" }; this.project = p }
        }
        // The !! chain throws if the project has no Hub resource or that resource has no Hub
        // project yet.
        val hubProject = tx { ringApi.resourceDAO.get(project.hubUuid!!)!!.project!!.id }
        val role = hubSide.roleClient.createRole(RoleJSON().apply {
            name = "Creator $n"
            permissions = listOf(PermissionJSON().apply { id = tx { Permission.CREATE_ISSUE.hubUuid } })
        }, null)
        // Index 0 is user a, who never gets a role; index 1 is user b, who gets the role on the
        // next line.
        val users = listOf("a", "b").map { hubSide.userClient.createUser(UserJSON().apply { login = "$it$n"; name = "User $it$n" }, null).id }
        hubSide.userClient.addProjectRole(users[1], ProjectRoleJSON().apply { this.role = role; this.project = ProjectJSON().apply { id = hubProject } })
        // a Hub project event makes the module map the new project
        hubSide.projectClient.updateProject(hubProject, ProjectJSON().apply { description = "Fields $n" })
        val (a, b) = users.map { hubUserResolver.resolve(it)!! }
        // Waits until b's create-issue project list holds the project, which shows the Hub role
        // has reached local security before the cache is rebuilt.
        TestHost.awaitSynced { tx { project.entity in security.getProjectsUnordered(b.entity, Permission.CREATE_ISSUE, false) } }
        // one rebuild over all users: public fields are readable where the user may create issues
        customFieldsPermissionsCache.invalidate()
        TestHost.syncHub()
        // Expected [false, true]: b reads the field through the create-issue role alone, while a,
        // with no role in the project, does not.
        val reads = tx { listOf(a, b).map { field.entity in customFieldsPermissionsCache.getPermittedProjectCustomFieldSet(it.entity, UNSORTED_READ) } }
        assertEquals(listOf(false, true), reads)
    }
}
