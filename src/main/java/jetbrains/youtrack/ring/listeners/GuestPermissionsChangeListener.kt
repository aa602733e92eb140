/*
 * Runs a guest-access check each time the permission cache finishes calculating. Inside one
 * transaction, it acts only on a hosted instance with ring enabled and the BAN_GUEST_FORBIDDEN
 * license flag set. It resolves the guest user's ring id and looks for the READ_ISSUE permission
 * among the guest's global-project permissions. If that permission is missing,
 * restoreGuestPermissions finds or creates a role named ROLE_NAME carrying it and assigns that
 * role to the guest in the global project through the ring API. Any exception is logged and
 * swallowed, so the cache calculation that triggered the call never sees a failure.
 */
package jetbrains.youtrack.ring.listeners

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.userService
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.ring.license.LicenseFlag
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.ringApi

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class GuestPermissionsChangeListener : PermissionCacheListener {


    override fun cacheCalculated(permissionCache: PermissionCache) {
        transactional {
            try {
                // Hosted instances whose license forbids banning the guest must keep guest read access
                if (ConfigurationUtil.isYoutrackHosted() && ringConfig.isEnabled && CharismaLicenseChecker.checkFlag(LicenseFlag.BAN_GUEST_FORBIDDEN)) {
                    // A null id means the guest has no ring counterpart. In that case nothing is
                    // checked or restored.
                    val guestUuid = ringDataStore.getUserRingId(userService.checkGuest().toXd<XdUser>())
                    if (guestUuid != null) {
                        // Only the permissions seen through toGlobalProject() are examined.
                        // Permissions are compared by ring id, so READ_ISSUE is converted to its
                        // ring id before the contains check.
                        val guestPermissions = permissionCache.user(guestUuid).toGlobalProject().grantedPermissions
                        if (!guestPermissions.contains(ringDataStore.getPermissionRingId(Permission.READ_ISSUE))) {
                            logger.info("Restoring guest read permissions for a free plan")
                            restoreGuestPermissions(guestUuid)
                        }
                    }
                }
            } catch (wae: WebApplicationException) {
                logger.warn("Failed to restore guest permissions for a free instance: " + wae.response.readEntity(String::class.java), wae)
            } catch (e: Exception) {
                logger.warn("Guest permission check failed", e)
            }
        }


    }


    /**
     * Sends only the permission id, the role and the guest id. The other fields of these JSON
     * objects are left unset.
     */
    private fun restoreGuestPermissions(uuid: String) {
        val permissionJSON = PermissionJSON()
        permissionJSON.id = ringDataStore.getPermissionRingId(Permission.READ_ISSUE)
        val hubRoles = ringApi.roleDAO.getByName(ROLE_NAME)
        // Looks the role up by ROLE_NAME. With no match, a new role is created that already holds
        // the permission. With one or more matches, only the first is used and the permission is
        // added to it.
        val role: Role = if (hubRoles.isEmpty()) {
            logger.debug("No guest issue reader role found, will create one")
            val json = RoleJSON()
            json.name = ROLE_NAME
            json.description = "Guest access has been automatically restored due to license limitations"
            json.permissions = setOf(permissionJSON)
            ringApi.roleDAO.create(json)
        } else {
            logger.debug("Guest issue reader role found, will add to it to guest user")

            val existing = hubRoles.first()!!
            ringApi.roleDAO.addPermission(existing, permissionJSON)
            existing
        }
        // Binds the chosen role to the global project, the same scope the check above reads from.
        val projectRole = ProjectRoleJSON()
        projectRole.role = RoleJSON(role)
        projectRole.project = ProjectJSON(ringApi.projectDAO.global)

        val updatedGuest = UserJSON()
        updatedGuest.id = uuid
        updatedGuest.setProjectRoles(setOf(projectRole))

        ringApi.userDAO.update(uuid, updatedGuest)
    }

    /**
     * ROLE_NAME is used both for lookup and for creation, so later runs find the role created by
     * an earlier one instead of making another.
     */
    companion object : KLogging() {
        const val ROLE_NAME = "Guest Issue Reader"
    }
}
