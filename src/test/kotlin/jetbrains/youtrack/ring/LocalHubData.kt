package jetbrains.youtrack.ring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.client.accounts.ItemClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first

/** Local data made as the host makes it (the module's listeners export it to Hub), and grants made in Hub. */
internal object LocalHubData {
    fun user(login: String, password: String? = null) = tx {
        // The password is stored hashed through the association semantics, not assigned as text.
        // Null leaves no password.
        XdUser.new { this.login = login; password?.let { PrimitiveAssociationSemantics.setHashed(entity, "password", it) } }
    }

    /** Projects made locally, returned once the module knows their Hub projects. */
    fun projects(vararg names: String) = tx { names.map { XdProject.new { name = it; shortName = it } } }.also { projects ->
        TestHost.awaitSynced { tx { projects.all { hubUuidCache.getProjectId(it.entity) != null } } }
    }

    /**
     * Throws if the project has no Hub id yet. Call it after projects() has waited for one.
     */
    fun hubProjectId(project: XdProject) = tx { hubUuidCache.getProjectId(project.entity)!! }

    /**
     * Finds the local role by the enum's name. Throws if that role has no Hub id.
     */
    fun roleId(role: DefaultRole) = tx { XdRole.all().filter { it.name eq role.name }.first().hubUuid!! }

    /** Grants the role in the project to a Hub user, group or team (by the client of its kind). */
    fun grant(client: ItemClient<*>, ownerId: String, projectId: String, role: DefaultRole = DefaultRole.DEVELOPER) {
        // The same call grants to a user, group or team, depending on the client passed.
        client.addProjectRole(ownerId, ProjectRoleJSON().apply {
            project = ProjectJSON().apply { id = projectId }
            this.role = RoleJSON().apply { id = roleId(role) }
        })
    }
}
