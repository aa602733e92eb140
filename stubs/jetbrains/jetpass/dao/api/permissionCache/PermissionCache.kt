// Stand-in for the Hub client library's permission cache API: per-user queries over granted roles and permissions.
package jetbrains.jetpass.dao.api.permissionCache

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.rest.dto.UserJSON

interface PermissionCache {
    fun user(userId: String): PermissionQuery

    fun user(userId: String, flag: Boolean): PermissionQuery

    fun group(groupId: String): PermissionQuery

    fun init()

    fun addListener(listener: PermissionCacheListener)
}

interface PermissionCacheListener {
    fun cacheCalculated(permissionCache: PermissionCache)
}

/** What one owner holds in one Hub project. */
class ProjectGrant(val permissions: Set<String>, val roles: Set<String>)

/** Grants by Hub project id (the global project "0" stands for every project); narrowing returns a new query. */
class PermissionQuery(
    private val grants: Map<String, ProjectGrant>,
    private val permission: String? = null,
    private val role: String? = null,
    private val project: String? = null
) : Cloneable {
    companion object {
        const val GLOBAL = "0"
    }

    fun withPermission(permissionId: String) = PermissionQuery(grants, permissionId, role, project)

    fun withRole(roleId: String) = PermissionQuery(grants, permission, roleId, project)

    fun toProject(projectId: String) = PermissionQuery(grants, permission, role, projectId)

    fun toGlobalProject() = toProject(GLOBAL)

    private fun ProjectGrant.matches() = (permission == null || permission in permissions) &&
            (role == null || role in roles) && (permissions.isNotEmpty() || roles.isNotEmpty())

    private fun selected() = grants.filter { (p, g) -> (project == null || p == project || p == GLOBAL) && g.matches() }

    val accessibleProjects: Collection<String> get() = selected().keys.toList()

    val accessibleProjectsUnordered: Collection<String> get() = selected().keys.toHashSet()

    val grantedPermissions: Collection<String> get() = selected().values.flatMapTo(HashSet()) { it.permissions }

    fun canAccess() = selected().isNotEmpty()

    fun canAccessGlobal() = grants[GLOBAL]?.matches() == true

    public override fun clone() = PermissionQuery(grants, permission, role, project)
}

/** Summarises what decides a user's permissions: own grants, direct groups and teams. */
class Handler(user: User, interner: StringInterner) {
    private val key: List<String> = (
            (user as? UserJSON)?.projectRoles.orEmpty().map { "r:${it.project?.id}/${it.role?.id}" }.sorted() +
                    user.groups.orEmpty().map { "g:${it.id}" }.sorted() +
                    user.transitiveTeams.orEmpty().map { "t:${it.id}" }.sorted() +
                    (if (user is UserJSON) emptyList() else listOf("u:${user.id}"))
            ).map { interner.intern(it) }

    override fun equals(other: Any?) = other is Handler && other.key == key

    override fun hashCode() = key.hashCode()
}

class StringInterner {
    private val strings = ConcurrentHashMap<String, String>()

    fun intern(s: String): String = strings.putIfAbsent(s, s) ?: s
}
