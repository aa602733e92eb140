// Stand-in for the host's own (local) permission management and its security cache container.
package jetbrains.youtrack.security

import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.SecurityCache
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.persistent.userRoles
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired

/**
 * A user has permission P in project X when a role granted to him or to one of his groups has P and
 * lists X (or no project: global). Root, system and service users have every permission.
 */
class YouTrackSecurityImpl : BaseSecurity() {
    override fun getImplementationName(localize: Boolean): String = "Local permission management"

    private fun userOrGuest(user: Entity?): XdUser = (user ?: userService.guest).toXd()

    private fun grants(user: XdUser): List<XdUserRole> =
        user.userRoles.toList() + user.groups.toList().flatMap { it.groupRoles.toList() }

    private fun isAllPowerful(user: XdUser) = user.root || user.isSystem || user.isService

    /** Projects where the grants give the permission; null means every project. */
    private fun projectsOf(grants: List<XdUserRole>): Set<XdProject>? {
        val projects = mutableSetOf<XdProject>()
        for (grant in grants) {
            val granted = grant.projects.toList()
            if (granted.isEmpty()) return null
            projects += granted
        }
        return projects
    }

    private fun permittedProjects(user: Entity?, permission: Permission, includeArchived: Boolean): List<XdProject> {
        val xdUser = userOrGuest(user)
        val all = XdProject.all().toList().filter { includeArchived || !it.archived }
        if (isAllPowerful(xdUser)) return all
        val projects = projectsOf(grants(xdUser).filter { permission in it.role.permissions }) ?: return all
        return all.filter { it in projects }
    }

    override fun getProjects(user: Entity, permission: Permission, includeArchived: Boolean): List<Entity> =
        permittedProjects(user, permission, includeArchived).sortedBy { it.name }.map { it.entity }

    override fun getProjectsUnordered(user: Entity?, permission: Permission, includeArchived: Boolean): Collection<Entity> =
        permittedProjects(user, permission, includeArchived).map { it.entity }.toSet()

    override fun getProjectsWithRoles(group: Entity): Set<Entity> {
        val projects = projectsOf(group.toXd<XdUserGroup>().groupRoles.toList()) ?: XdProject.all().toList().toSet()
        return projects.map { it.entity }.toSet()
    }

    override fun hasRole(user: Entity, roleName: String): Boolean {
        val xdUser = userOrGuest(user)
        return grants(xdUser).any { it.role.name == roleName }
    }

    override fun hasRole(user: Entity, project: Entity, roleName: String): Boolean {
        val xdProject = project.toXd<XdProject>()
        return grants(userOrGuest(user)).any { grant ->
            grant.role.name == roleName && grant.projects.toList().let { it.isEmpty() || xdProject in it }
        }
    }

    override fun hasPermission(user: Entity?, permission: Permission): Boolean {
        val xdUser = userOrGuest(user)
        return isAllPowerful(xdUser) ||
            grants(xdUser).any { permission in it.role.permissions && it.projects.toList().isEmpty() }
    }

    override fun hasPermissionInGlobalProject(user: Entity?, permission: Permission): Boolean = hasPermission(user, permission)

    override fun hasPermission(user: Entity?, permission: Permission, project: Entity): Boolean {
        val xdUser = userOrGuest(user)
        val xdProject = project.toXd<XdProject>()
        return isAllPowerful(xdUser) || grants(xdUser).any { grant ->
            permission in grant.role.permissions && grant.projects.toList().let { it.isEmpty() || xdProject in it }
        }
    }
}

/** Invalidates every SecurityCache bean. */
class SecurityCacheContainer {
    @Autowired(required = false)
    var caches: List<SecurityCache> = emptyList()

    fun invalidate() = caches.forEach { it.invalidate() }
}

val securityCacheContainer: SecurityCacheContainer
    get() = ServiceLocator.getBean("securityCacheContainer") as SecurityCacheContainer
