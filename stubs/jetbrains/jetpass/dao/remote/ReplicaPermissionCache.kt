// Stand-in for the Hub client library's permission cache: each user's permissions computed from the replica's grants.
package jetbrains.jetpass.dao.remote

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery.Companion.GLOBAL
import jetbrains.jetpass.dao.api.permissionCache.ProjectGrant
import jetbrains.jetpass.dao.remote.api.RemoteAPI
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import mu.KLogging

/**
 * A user holds, per project, the roles granted to the user, to its groups and their ancestors, and to the teams it belongs to
 * (as an own member or through one of those groups); a role brings its permissions. A grant in the global project "0" stays
 * under "0" and the query treats it as a grant in every project.
 */
class ReplicaPermissionCache(private val api: RemoteAPI) : PermissionCache {
    companion object : KLogging()

    private val listeners = CopyOnWriteArrayList<PermissionCacheListener>()

    @Volatile
    private var users: Map<String, Map<String, ProjectGrant>>? = null

    override fun init() = recalculate()

    override fun addListener(listener: PermissionCacheListener) {
        listeners += listener
    }

    override fun user(userId: String) = user(userId, false)

    /** The flag changes nothing: archived projects keep their grants (callers filter archived projects themselves). */
    override fun user(userId: String, flag: Boolean) =
            PermissionQuery((users ?: compute()).let { it[userId] ?: throw IllegalStateException("Hub user $userId is unknown") })

    override fun group(groupId: String): PermissionQuery {
        if (api.userGroupDAO[groupId] == null) throw IllegalStateException("Hub group $groupId is unknown")
        return PermissionQuery(Grants().of(null, listOf(groupId)))
    }

    /** Computes every user's grants, then tells the listeners. */
    fun recalculate() {
        compute()
        listeners.forEach {
            try {
                it.cacheCalculated(this)
            } catch (e: Exception) {
                logger.warn("Permission cache listener failed", e)
            }
        }
    }

    @Synchronized
    private fun compute(): Map<String, Map<String, ProjectGrant>> {
        val start = System.currentTimeMillis()
        val grants = Grants()
        return api.userDAO.allItems.map { it as UserJSON }.associate { it.id to grants.of(it, it.groups.orEmpty().map { g -> g.id }) }.also {
            users = it
            logger.debug { "Hub permissions of ${it.size} users computed in ${System.currentTimeMillis() - start} ms" }
        }
    }

    /** One snapshot of the replica's groups, teams, roles and project order. */
    private inner class Grants {
        private val groups = api.userGroupDAO.allItems.associate { it.id to it as UserGroupJSON }
        private val teams = api.projectTeamDAO.allItems.map { it as ProjectTeamJSON }
        private val permissions = api.roleDAO.allItems.associate { it.id to (it as RoleJSON).permissions.orEmpty().map { p -> p.id }.toSet() }
        private val order = api.projectDAO.getAllItems(true).sortedBy { it.name?.lowercase() }.withIndex().associate { (i, p) -> p.id to i }

        private fun withAncestors(ids: List<String>): Set<String> {
            val result = LinkedHashSet<String>()
            var next = ids
            while (next.isNotEmpty()) next = next.filter { result.add(it) }.mapNotNull { groups[it]?.parent?.id }
            return result
        }

        /** Grants by project id of [user] (or of no user) member of [groupIds], in project order with the global project first. */
        fun of(user: UserJSON?, groupIds: List<String>): Map<String, ProjectGrant> {
            val inGroups = withAncestors(groupIds)
            val inTeams = teams.filter { t -> t.ownUsers.orEmpty().any { it.id == user?.id } || t.groups.orEmpty().any { it.id in inGroups } }
            val all: List<ProjectRoleJSON> = user?.projectRoles.orEmpty() + inGroups.flatMap { groups[it]?.projectRoles.orEmpty() } +
                    inTeams.flatMap { it.projectRoles.orEmpty() }
            val roles = HashMap<String, MutableSet<String>>()
            all.forEach { grant -> grant.role?.id?.let { roles.getOrPut(grant.project?.id ?: GLOBAL) { HashSet() } += it } }
            return roles.entries.sortedBy { if (it.key == GLOBAL) -1 else order[it.key] ?: Int.MAX_VALUE }.associateTo(LinkedHashMap()) { (project, ids) ->
                project to ProjectGrant(ids.flatMapTo(HashSet()) { permissions[it].orEmpty() }, ids)
            }
        }
    }
}
