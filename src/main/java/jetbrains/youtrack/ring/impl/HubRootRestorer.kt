/*
 * Restores the root administrator's access in Hub by re-enabling core auth modules, rebuilding the
 * system admin role with every Hub and YouTrack permission, pushing the root user and turning off
 * its TOTP and WebAuthn factors. postRestoredRootToHub is the only public entry point and runs
 * these steps in a fixed order while Ring notifications are suspended for the current thread. If
 * pushing the root user is refused with Forbidden, one non-banned Hub user is banned and the push
 * is tried once more. Changes go through ringApi DAOs and hubAdapterFactory user adapters, and the
 * local admin role gets a new hubUuid whenever a new Hub role is created.
 */
package jetbrains.youtrack.ring.impl

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException

import jetbrains.charisma.main.size
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.DisableTotpHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.DisableWebauthnHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.export.dto.RestoreRootUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.toXd

import mu.KLogging

import org.apache.commons.lang.RandomStringUtils
import org.springframework.stereotype.Service

@Service
class HubRootRestorer {

    fun postRestoredRootToHub() {
        // suspend notifications while restoring
        val ringNotificationsForThreadHaveBeenSuspended = HubReplicatingMarker.areRingNotificationsForThreadSuspended()
        // Suspension is only started, and resumed below, when the thread was not already
        // suspended, so a caller's suspension survives.
        if (!ringNotificationsForThreadHaveBeenSuspended) {
            HubReplicatingMarker.suspendRingNotificationsForThread()
        }
        try {
            restoreCoreAuthModule()
            restoreAdminRole()
            // Commits pending local changes, such as a new hubUuid on the admin role, before the
            // root user is pushed.
            flush()
            try {
                restoreRootUser()
            } catch (e: ForbiddenException) {
                freeLicenseSlot()
                restoreRootUser()
            }
            // disable2fa catches its own exceptions, so a failure there never stops the sync and
            // log below.
            disable2fa()
            ringApi.syncNow()
            logger.info("Root user account has been reset")
        } finally {
            // resume notifications
            if (!ringNotificationsForThreadHaveBeenSuspended) {
                HubReplicatingMarker.resumeRingNotificationsForThread()
            }
        }
    }

    private fun restoreCoreAuthModule() {
        val authModuleClient = getAuthModuleClient()
        // Each CoreauthmoduleJSON in the returned page is set enabled and written back by its id;
        // other module types are left as they are.
        authModuleClient.getAuthModulePage(null, null).items.forEach {
            if (it is CoreauthmoduleJSON) {
                it.disabled = false
                getAuthModuleClient().updateAuthModule(it.id!!, it)
            }
        }
    }

    private fun getAuthModuleClient(): AuthModuleClient {
        return hubClient.accountsClientWithLongTimeouts.authModuleClient
    }

    private fun restoreAdminRole() {

        // first() throws if no local role carries the SYSTEM_ADMIN name, which aborts the whole
        // restore.
        val adminRole = XdRole.all().filter { it.name eq DefaultRole.SYSTEM_ADMIN.name }.first()

        val roleDto = RoleJSON()
        roleDto.permissions = gatherAllPermissions()

        val roleAdapter = hubAdapterFactory.roleAdapter
        // The Hub role is updated in place only when it is both exported and still found by its
        // hubUuid; otherwise a new Hub role is created and linked.
        if (roleAdapter.isExported(adminRole) && ringApi.roleDAO[adminRole.hubUuid] != null) {
            ringApi.roleDAO.update(adminRole.hubUuidNotNull, roleDto)
        } else {
            // rename if conflicts hub role with the same name
            val role = try {
                roleDto.name = adminRole.name
                roleDto.description = adminRole.description
                ringApi.roleDAO.create(roleDto)
            } catch (e: NotUniqueFieldException) {
                // One retry with five random letters appended, so a name X becomes something like
                // "X kQzRt"; a second name clash is not caught.
                roleDto.name += " ${RandomStringUtils.randomAlphabetic(5)}"
                ringApi.roleDAO.create(roleDto)
            }
            adminRole.hubUuid = role.id
        }
    }

    private fun gatherAllPermissions(): List<PermissionJSON> {
        // The !! throws if the Hub service is not found; YouTrack permissions are sent with only
        // their hubUuid as id.
        val hubPermissions = ringApi.serviceDAO[hubServiceUuid]!!.permissions.map { PermissionJSON(it) }

        val youtrackPermissions = jetbrains.youtrack.core.security.Permission.values().map { p ->
            PermissionJSON().also {
                it.id = p.hubUuid
            }
        }
        return hubPermissions + youtrackPermissions
    }

    private fun restoreRootUser() {
        security.root.toXd<XdUser>().also { root ->
            try {
                // Updating is tried first; NotFound means Hub has no such user, so it is added
                // instead with the other builder setting.
                hubAdapterFactory.getUserAdapter(RestoreRootUserHubDtoBuilder(false)).update(root)
            } catch (e: NotFoundException) {
                hubAdapterFactory.getUserAdapter(RestoreRootUserHubDtoBuilder(true)).add(root)
            }
        }
    }

    private fun disable2fa() {
        val builders = arrayOf<HubDtoBuilder<XdUser, UserJSON>>(
                DisableTotpHubDtoBuilder(),
                DisableWebauthnHubDtoBuilder()
        )
        for (builder in builders) {
            try {
                // Each builder runs on its own, so a failure to disable one factor still lets the
                // next one run.
                hubAdapterFactory.getUserAdapter(builder).update(security.root.toXd())
            } catch (e: BadRequestException) {
                // means there is no such tFactor
            } catch (e: Exception) {
                logger.warn("Can't reset 2FA for the root user", e)
            }
        }
    }

    private fun freeLicenseSlot() {
        // Non-banned users are sorted by group count, lowest first, and the first is banned; with
        // counts 3, 0 and 2 the user with 0 groups is chosen. first() throws when no user is left
        // unbanned.
        ringApi.userDAO.allItems
            .filter { !it.isBanned }
            // select the user with the fewest groups
            .sortedBy { it.groups.size }
            .first()
            .let { lastLicensedUser ->
            UserJSON(lastLicensedUser).apply {
                banned = true
                banReason = "Banned to restore root administrator account"
            }.also {
                ringApi.userDAO.update(it.id, it)
            }
        }
    }

    companion object : KLogging()
}
