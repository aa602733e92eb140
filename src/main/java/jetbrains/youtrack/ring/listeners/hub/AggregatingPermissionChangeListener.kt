/*
 * Turns update events from the remote Hub API into permission-change notifications for local
 * UserPermissionChangeListener beans. install registers one adapter per Hub entity type, and no
 * events arrive until it runs. Each adapter checks the changed fields or the target type, then
 * calls one of three helpers. The helpers find the local user or group by its hub UUID and notify
 * every local listener, either with the affected users or with no argument.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.remote.api.RemoteAPI
import jetbrains.youtrack.api.ring.UserPermissionChangeListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class AggregatingPermissionChangeListener {

    /**
     * With required = false the bean starts even when no listeners exist; the field then keeps its
     * empty default and every notification does nothing.
     */
    @Autowired(required = false)
    var localListeners = listOf<UserPermissionChangeListener>()

    private val hubUserListener = object : HubListenerAdapter<User>() {
        override fun updated(updated: Event) {
            // Only changes to roles, groups, teams or the two-factor flag trigger a notification;
            // other user field edits are ignored.
            if (updated.changes.any { it.fieldName in setOf("projectRoles", "groups", "teams", "isRequiredTwoFactorAuthentication") }) {
                userPermissionsChanged(updated.targetId)
            }
        }
    }

    private val hubGroupListener = object : HubListenerAdapter<UserGroup>() {
        override fun updated(updated: Event) {
            if (updated.changes.any { it.fieldName in setOf("projectRoles", "requiredTwoFactorAuthentication", "teams", "parent") }) {
                groupPermissionsChanged(updated.targetId)
            }
        }
    }

    /**
     * Team role changes go through the group helper, which looks up the team's target id among
     * XdUserGroup hub UUIDs, so a team with no matching local group notifies no one.
     */
    private val hubTeamListener = object : HubListenerAdapter<ProjectTeam>() {
        override fun updated(updated: Event) {
            if (updated.changes.any { it.fieldName == "projectRoles" }) {
                groupPermissionsChanged(updated.targetId)
            }
        }
    }

    private val roleListener = object : HubListenerAdapter<Role>() {
        override fun updated(updated: Event) {
            // A role's permissions can affect every user holding it, so all listeners are told to
            // recompute everything.
            if (updated.changes.any { it.fieldName == "permissions" }) {
                allPermissionsChanged()
            }
        }
    }

    private val licenseListener = object : HubListenerAdapter<Settings>() {
        override fun updated(updated: Event) {
            // Only events whose target type is LicenseSettings pass; all other settings updates
            // are ignored.
            if (updated.targetType == "LicenseSettings") {
                allPermissionsChanged()
            }
        }
    }


    private val projectListener = object : HubListenerAdapter<Project>() {
        override fun updated(updated: Event) {
            if (updated.changes.any { it.fieldName == "archived" }) {
                allPermissionsChanged()
            }
        }
    }

    fun install(api: RemoteAPI) {
        api.userDAO.addListener(hubUserListener)
        api.userGroupDAO.addListener(hubGroupListener)
        api.projectTeamDAO.addListener(hubTeamListener)
        api.roleDAO.addListener(roleListener)
        api.settingsDAO.addListener(licenseListener)
        api.projectDAO.addListener(projectListener)
    }

    private fun userPermissionsChanged(uuid: String) {
        // An unknown UUID gives null, and then no listener is called.
        val user = XdUser.all().filter { it.hubUuid eq uuid }.firstOrNull()
        if (user != null) {
            for (listener in localListeners) {
                listener.permissionsChanged(sequenceOf(user))
            }
        }
    }

    private fun groupPermissionsChanged(uuid: String) {
        val group = XdUserGroup.all().filter { it.hubUuid eq uuid }.firstOrNull()
        if (group != null) {
            for (listener in localListeners) {
                // to prevent recaching all users if the group contains zillion users
                if (group.allUsersGroup || group.users.size() > 2500) {
                    listener.permissionsChanged()
                } else {
                    listener.permissionsChanged(group.users.asSequence())
                }
            }
        }
    }

    /**
     * Each listener gets the no-argument call, which carries no user set.
     */
    private fun allPermissionsChanged() {
        localListeners.forEach {
            it.permissionsChanged()
        }
    }

}
