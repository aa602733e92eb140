/*
 * Acts as a permission cache listener. On hosted instances with Hub enabled and the license flag
 * set, it makes sure the guest user keeps the READ_ISSUE permission in the global project. If the
 * freshly calculated cache shows that permission missing, it grants it again. To do so, it creates
 * or extends the role named ROLE_NAME and assigns that role to the guest user in the global
 * project. All work runs in one transient-store transaction, and any failure is logged rather than
 * passed to the cache calculation.
 */
package jetbrains.youtrack.ring.cache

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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.ringApi

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class GuestPermissionsChangeListener : PermissionCacheListener {
    override fun cacheCalculated(permissionCache: PermissionCache) {
        DnqUtils.getTransientStore().transactional {
            try {
                // Returns early unless all three conditions hold: hosted instance, Hub enabled,
                // and flag set.
                if (!ConfigurationUtil.isYoutrackHosted() || !ringConfig.isEnabled || !CharismaLicenseChecker.checkFlag(LicenseFlag.BAN_GUEST_FORBIDDEN)) return@transactional
                val guestUuid = ringDataStore.getUserRingId(userService.checkGuest())
                // A guest without a Hub id is left unchanged.
                if (guestUuid != null) {
                    // Only permissions granted in the global project count, so READ_ISSUE granted
                    // in a single project still triggers a restore.
                    val guestPermissions = permissionCache.user(guestUuid).toGlobalProject().grantedPermissions
                    if (!guestPermissions.contains(ringDataStore.getPermissionRingId(Permission.READ_ISSUE))) {
                        logger.info("Restoring guest read permissions for a free plan")
                        restoreGuestPermissions(guestUuid)
                    }
                }
            } catch (wae: WebApplicationException) {
                // A Hub REST error has its response body read into the log message, which shows
                // why the server refused the change.
                logger.warn("Failed to restore guest permissions for a free instance: ${wae.response.readEntity(String::class.java)}", wae)
            } catch (e: Exception) {
                logger.warn("Guest permission check failed", e)
            }
        }
    }

    private fun restoreGuestPermissions(uuid: String) {
        val permissionJSON = PermissionJSON()
        // The permission is referenced only by its Hub id; no other fields are set.
        permissionJSON.id = ringDataStore.getPermissionRingId(Permission.READ_ISSUE)

        // getByName returns a collection. If it is empty, a new role is created that holds only
        // READ_ISSUE. Otherwise the first match gets READ_ISSUE added, and that role is used.
        val role: Role = ringApi.roleDAO.getByName(ROLE_NAME).run {
            if (isEmpty) {
                logger.debug("No guest issue reader role found, will create one")
                RoleJSON().also {
                    it.name = ROLE_NAME
                    it.description = "Guest access has been automatically restored due to license limitations"
                    it.permissions = setOf(permissionJSON)
                }.run {
                    ringApi.roleDAO.create(this)
                }
            } else {
                logger.debug("Guest issue reader role found, will add to it to guest user")
                first()!!.also {
                    ringApi.roleDAO.addPermission(it, permissionJSON)
                }
            }
        }
        val projectRole = ProjectRoleJSON()
        projectRole.role = RoleJSON(role)
        // Binds the role to Hub's global project, matching where the check looked for the
        // permission.
        projectRole.project = ProjectJSON(ringApi.projectDAO.global)

        // Holds only the id and the single project role, and is sent as the update for the guest.
        val updatedGuest = UserJSON()
        updatedGuest.id = uuid
        updatedGuest.projectRoles = setOf(projectRole)

        ringApi.userDAO.update(uuid, updatedGuest)
    }

    companion object : KLogging() {
        /**
         * The same name is used to look up and to create the role, so repeated restores reuse one
         * role instead of making new ones.
         */
        const val ROLE_NAME = "Guest Issue Reader"
    }
}
