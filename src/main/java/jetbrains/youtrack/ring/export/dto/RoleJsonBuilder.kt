/*
 * Converts user role assignments into Hub project roles. Each assignment first resolves its role's
 * Hub id, exporting the role through the role adapter when no id is stored. It then yields one
 * ProjectRole per assigned project, or a single global one when it has no projects.
 * toHubProjectRolesJson wraps the same list as ProjectRoleJSON.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.pojo.api.security.ProjectImpl
import jetbrains.jetpass.pojo.api.security.ProjectRoleImpl
import jetbrains.jetpass.pojo.api.security.RoleImpl
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
class RoleJsonBuilder {

    fun toHubProjectRoles(youtrackRoles: Iterable<XdUserRole>): List<ProjectRole> {
        return youtrackRoles.flatMap { ytProjectRole: XdUserRole ->
            val hubRole = RoleImpl().apply {
                // The fallback calls the role adapter's export and takes the Hub id from the
                // entity it returns.
                this.id = ytProjectRole.role.hubUuid ?: hubAdapterFactory.roleAdapter.export(ytProjectRole.role).hubUuid
            }
            // Results are flattened: an assignment with three projects gives three entries that
            // share the same hubRole instance.
            return@flatMap if (ytProjectRole.projects.size() > 0) {
                ytProjectRole.projects.toList().map { ytProject: XdProject ->
                    val projectId = ringApi.resourceDAO.get(ytProject.hubUuid)?.project?.id

                    ProjectRoleImpl(
                            ProjectImpl().apply { this.id = projectId },
                            hubRole
                    )
                }
            } else {
                // An assignment with zero projects gives exactly one ProjectRole, bound to Hub's
                // global project.
                return@flatMap listOf(ProjectRoleImpl(ringApi.projectDAO.global, hubRole))
            }
        }
    }

    fun toHubProjectRolesJson(youtrackRoles: Iterable<XdUserRole>): List<ProjectRoleJSON> {
        return toHubProjectRoles(youtrackRoles).map(::ProjectRoleJSON)
    }
}
