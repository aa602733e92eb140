/*
 * Answers YouTrack questions about permissions, roles and visible projects by asking a Hub
 * permission cache, reached through a RingAPI handle. Users, permissions and projects are first
 * turned into Hub uuids through HubUuidCache and the hubUuid property. The Hub project uuids that
 * come back are mapped to local projects, and archived ones are dropped unless the caller asks for
 * them. System and service users skip Hub entirely and see every project from AllProjectsCache.
 * init must run before any Hub-backed check, because it assigns the lateinit API handle that all
 * of them read.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.UserImpl
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.teamHubProjectUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.cache.AllProjectsCache
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.security.BaseSecurity
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("ringSecurity")
class HubSecurityImpl : BaseSecurity() {
    companion object : KLogging()

    @Autowired
    private lateinit var projectsCache: AllProjectsCache

    @Autowired
    private lateinit var uuidCache: HubUuidCache

    @Volatile
    private lateinit var remoteApi: RingAPI

    @Volatile
    var initComplete = false
        private set

    /**
     * The uuid cache is recalculated before the handle and the flag are published. Because both
     * fields are volatile, a thread that reads initComplete as true also sees remoteApi assigned.
     */
    fun init() {
        uuidCache.recalculate()
        remoteApi = ringApi
        initComplete = true
    }

    override fun getImplementationName(localize: Boolean): String =
            if (localize) localizer.localizedMsg("HubSecurityImpl.Hub_permission_management") else "Hub permission management"

    override fun getProjects(user: Entity, permission: Permission, includeArchived: Boolean): List<Entity> {
        return if (isSystemOrService(user)) {
            projectsCache.getAllProjectsSorted(includeArchived)
        } else {
            // An ordinary user with no valid Hub link is resolved to the guest uuid, so they get
            // guest visibility instead of an error.
            getProjects(getUuid(user), permission, includeArchived)
        }
    }

    /**
     * A permission with no Hub id is queried as the empty string. An ArrayList is used, so the
     * result keeps the order of accessibleProjects and can keep duplicates.
     */
    fun getProjects(userRingId: String, permission: Permission, includeArchived: Boolean): List<Entity> {
        return remoteApi.permissionCache.user(userRingId)
                .withPermission(getUuid(permission) ?: "")
                .accessibleProjects
                .mapToYouTrackProjects(includeArchived) { ArrayList() }
    }

    override fun getProjectsUnordered(user: Entity?, permission: Permission, includeArchived: Boolean): Collection<Entity> {
        if (isSystemOrService(user)) {
            return projectsCache.getAllProjectsSorted(includeArchived)
        }
        // IllegalStateException from the Hub cache is logged and turned into no projects here. The
        // ordered getProjects lets it propagate instead.
        try {
            return remoteApi.permissionCache.user(getUuid(user))
                    .withPermission(getUuid(permission) ?: "")
                    .accessibleProjectsUnordered
                    .mapToYouTrackProjects(includeArchived) { HashSet() }
        } catch (ex: IllegalStateException) {
            logger.warn("Failed to fetch accessible projects for user ${user?.toXd<XdUser>()?.login}", ex)
            return emptyList()
        }
    }

    override fun getProjectsWithRoles(group: Entity): Set<Entity> {
        val userGroup = XdUserGroup.wrap(group)
        val uuid = userGroup.hubUuid
        if (uuid != null) {
            try {
                // A team group is resolved through its team project uuid rather than through group
                // permissions, and that branch does no archived filtering.
                if (userGroup.isTeam) {
                    return hubUuidCache.getProjects(userGroup.teamHubProjectUuid!!).toSet()
                } else {
                    return remoteApi.permissionCache.group(uuid)
                            .accessibleProjectsUnordered
                            .mapToYouTrackProjects(false) { HashSet() }
                }
            } catch (ex: IllegalStateException) {
                // The group is logged and the method falls through to the empty set.
                logger.error("User group ${userGroup.name} with id $uuid does not make sense in Hub, " +
                        "no relevant group icon will be shown")
            }
        }
        return emptySet()
    }

    // The global project uuid grants access to every project
    private fun <T : MutableCollection<Entity>>
            /**
             * Project uuids that appear as a map key in the global uuid expand to every project,
             * and per-uuid lookup is skipped. Otherwise each uuid is expanded through uuidCache.
             * For example, ["p1","p2"] with includeArchived false adds the projects of p1 and p2
             * that are not in projectsCache.archived. A HashSet factory collapses a project
             * reached through both uuids, while an ArrayList keeps it twice.
             */
            Collection<String>.mapToYouTrackProjects(includeArchived: Boolean, resultFactory: (Collection<String>) -> T)
            : T {
        return resultFactory(this).also { result ->
            if (contains(hubGlobalProjectUuid)) {
                result.addAll(projectsCache.getAllProjectsSorted(includeArchived))
            } else if (includeArchived) {
                forEach { uuid -> result += uuidCache.getProjects(uuid) }
            } else {
                forEach { uuid ->
                    uuidCache.getProjects(uuid).forEach {
                        if (!projectsCache.archived.contains(it)) {
                            result += it
                        }
                    }
                }
            }
        }
    }

    override fun hasPermission(user: Entity, permission: Permission): Boolean {
        if (!isSystemOrService(user)) {
            // An ordinary user passes only when canAccess is true for their Hub id and the
            // permission's id. System and service users always pass.
            if (!remoteApi.permissionCache.user(getUuid(user)).withPermission(getUuid(permission) ?: "").canAccess()) {
                return false
            }
        }
        return true
    }

    override fun hasPermissionInGlobalProject(user: Entity, permission: Permission): Boolean {
        if (!isSystemOrService(user)) {
            // Same as above, but the check is canAccessGlobal, so the grant must hold in the
            // global project.
            if (!remoteApi.permissionCache.user(getUuid(user)).withPermission(getUuid(permission) ?: "").canAccessGlobal()) {
                return false
            }
        }
        return true
    }

    override fun hasPermission(user: Entity, permission: Permission, project: Entity): Boolean {
        if (isSystemOrService(user)) {
            return true
        }
        // An archived project denies every permission to ordinary users before Hub is consulted. A
        // project with no Hub id is queried as the empty string.
        return if (projectsCache.archived.contains(project)) {
            false
        } else remoteApi.permissionCache.user(getUuid(user))
                .withPermission(getUuid(permission) ?: "")
                .toProject(uuidCache.getProjectId(project) ?: "")
                .canAccess()
    }

    override fun hasRole(user: Entity, roleName: String): Boolean {
        if (isSystemOrService(user)) {
            return true
        }
        // Only the first Hub role with this name is used. If there is no such role, or the role
        // has no id, the answer is false.
        val role = remoteApi.roleDAO.getByName(roleName)?.firstOrNull()
        if (role != null) {
            val uuid = role.id
            if (uuid != null) {
                return remoteApi.permissionCache.user(getUuid(user)).withRole(uuid).canAccess()
            }
        }
        return false
    }

    override fun hasRole(user: Entity, project: Entity, roleName: String): Boolean {
        if (isSystemOrService(user)) {
            return true
        }
        val role = remoteApi.roleDAO.getByName(roleName)?.firstOrNull()
        if (role != null) {
            val uuid = role.id
            if (uuid != null) {
                return remoteApi.permissionCache.user(getUuid(user), false)
                        .withRole(uuid)
                        .toProject(uuidCache.getProjectId(project) ?: "")
                        .canAccess()
            }
        }
        return false
    }

    /**
     * The Hub post runs only after the local restore in super succeeds, and both run inside one
     * audit activity. Any exception is logged and swallowed, so the caller cannot tell that the
     * restore failed.
     */
    override fun restoreRoot(login: String, password: String) {
        try {
            ringAuditLog.withActivity("Root restore") {
                super.restoreRoot(login, password)
                hubRootRestorer.postRestoredRootToHub()
            }
        } catch (e: Exception) {
            logger.warn("Unable to restore root password", e)
        }
    }

    private fun getUuid(permission: Permission): String? {
        return uuidCache.getPermissionId(permission)
    }

    /**
     * A null user is treated as the guest.
     */
    private fun getUuid(user: Entity?): String {
        return if (user == null) {
            guestUuid
        } else {
            getUserUuid(user)
        }
    }

    /**
     * A stored uuid is trusted only if Hub's userDAO still knows it. For example, a user whose
     * hubUuid is unknown to Hub and a user with no hubUuid both resolve to the guest uuid, each
     * with an error log.
     */
    private fun getUserUuid(user: Entity): String {
        val uuid: String? = user.hubUuid
        if (uuid != null) {
            return if (remoteApi.userDAO.get(uuid) == null) {
                logger.error("User uuid $uuid for user ${XdUser.wrap(user).login} does not make " +
                        "sense in Hub, using guest permissions")
                guestUuid
            } else uuid
        }
        val guestUuid = guestUuid
        logger.error("User ${XdUser.wrap(user).login} is not associated with Hub, using guest permissions")
        return guestUuid
    }

    /**
     * The local guest user's Hub link is preferred. If it is missing, the guest id reported by Hub
     * is used.
     */
    private val guestUuid: String
        get() {
            return security.guest.hubUuid
                    ?: remoteApi.userDAO.guest.id
        }

    /**
     * Every check in this class short-circuits to full access when this returns true.
     */
    private fun isSystemOrService(user: Entity?): Boolean {
        val userImpl = DnqUtils.getPersistentClassInstance(user, "User") as UserImpl
        return userImpl.isSystem(user) || userImpl.isService(user)
    }
}
