/*
 * Implements Security by forwarding every call to one of two beans, chosen again on each call. The
 * Hub-backed implementation is used once its initialisation is complete and the Hub integration is
 * enabled or marked broken; otherwise the built-in YouTrack implementation answers. Both beans are
 * fetched by name once, at construction, so they must already be registered when this component is
 * created.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.DefaultPermissionScheme
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.security.YouTrackSecurityImpl

import org.springframework.stereotype.Component

@Component("security")
@LocalScoped
class SecurityDelegate() : Security {

    /**
     * The casts throw ClassCastException if the named beans are of other types.
     */
    private val youtrackSecurity: YouTrackSecurityImpl = ServiceLocator.getBean("youtrackSecurityInternal") as YouTrackSecurityImpl
    private val hubSecurity: HubSecurityImpl = ServiceLocator.getBean("ringSecurity") as HubSecurityImpl

    /**
     * A broken Hub config still routes to Hub security. Before initComplete is set, the local
     * implementation answers even when Hub is enabled. Two calls in a row can reach different
     * implementations if either condition changes between them.
     */
    private fun delegate(): Security =
        if (hubSecurity.initComplete && (ringConfig.isEnabled || ringConfig.isBroken))
            hubSecurity
        else
            youtrackSecurity

    /**
     * Changes such as creating or restoring root, or altering group membership, go only to the
     * delegate active at call time and are not copied to the other one.
     */
    override fun createRoot(login: String, password: String, fullname: String) = delegate().createRoot(login, password, fullname)

    override fun initPermissionScheme(dps: DefaultPermissionScheme) = delegate().initPermissionScheme(dps)

    override fun getProjects(
        user: Entity,
        permission: Permission,
        includeArchived: Boolean
    ): List<Entity> = delegate().getProjects(user, permission, includeArchived)

    /**
     * Unlike getProjects, the user may be null here, and it is passed through unchanged.
     */
    override fun getProjectsUnordered(
        user: Entity?,
        permission: Permission,
        includeArchived: Boolean
    ): Collection<Entity> = delegate().getProjectsUnordered(user, permission, includeArchived)

    override fun getProjectsWithRoles(group: Entity): Set<Entity> = delegate().getProjectsWithRoles(group)

    override fun getGuest(): Entity = delegate().getGuest()

    override fun getRoot(): Entity = delegate().getRoot()

    override fun restoreRoot(login: String, password: String) = delegate().restoreRoot(login, password)

    override fun hasRole(user: Entity, roleName: String) = delegate().hasRole(user, roleName)

    override fun hasRole(user: Entity, project: Entity, roleName: String) = delegate().hasRole(user, project, roleName)

    override fun hasPermission(user: Entity, permission: Permission) = delegate().hasPermission(user, permission)

    override fun hasPermissionInGlobalProject(user: Entity, permission: Permission)
        = delegate().hasPermissionInGlobalProject(user, permission)

    override fun hasPermission(user: Entity, permission: Permission, project: Entity) = delegate().hasPermission(user, permission, project)

    override fun addUserToUserGroup(user: Entity, userGroup: Entity) {
        delegate().addUserToUserGroup(user, userGroup)
    }

    override fun removeUserFromUserGroup(user: Entity, userGroup: Entity) {
        delegate().removeUserFromUserGroup(user, userGroup)
    }

    /**
     * Reports the name of the delegate picked at call time, so it shows which path is active.
     */
    override fun getImplementationName(localize: Boolean): String = delegate().getImplementationName(localize)
}
