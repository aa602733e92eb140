/*
 * Exports roles to Hub and keeps them in step with the local ones. add searches Hub for a role by
 * its mapped or local name, and then either links to and updates that role or creates a new one;
 * either way it stores the Hub id in hubUuid. Later update and remove calls reach the Hub role
 * through that stored id. Every call sends a RoleJSON built from the role's name, description and
 * linked permissions.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.hubUuid

class RoleHubSyncAdapter : XdEntityHubSyncAdapter<XdRole>() {
    private val roleClient: RoleClient
        get() = hubClient.accountsClient.roleClient

    override fun add(youtrackEntity: XdRole): HubExportResult {
        try {
            // The query matches both the Hub display name of a default role and the raw local
            // name, so a role named DefaultRole.DEVELOPER.name also matches a Hub role called
            // "Developer".
            val filter = Filter().apply { query("name: {${youtrackEntity.name.toHubRoleName()}} or name: {${youtrackEntity.name}}") }
            val hubRoles = roleClient.getRolePage(filter, null).items
            val roleDto = youtrackEntity.toDto()
            return if (hubRoles.isNotEmpty()) {
                // When several Hub roles match, only the first one returned is linked, and its
                // settings are overwritten with the local DTO.
                val ringId = hubRoles[0].id!!
                roleClient.updateRole(ringId, roleDto)
                youtrackEntity.hubUuid = ringId
                SuccessExportResult(ringId, "Role ${youtrackEntity.name} linked with Hub")
            } else {
                val result = retry { roleClient.createRole(roleDto, null) }
                youtrackEntity.hubUuid = result.id
                SuccessExportResult(result.id!!, "Role ${youtrackEntity.name} exported into Hub")
            }
        } catch (e: Exception) {
            // Any exception becomes a failure result instead of propagating, including one raised
            // while the DTO is built.
            return FailureExportResult("The following role cannot be exported to hub: ${youtrackEntity.name}", e)
        }

    }

    private fun XdRole.toDto(): RoleJSON {
        val roleDto = RoleJSON()
        roleDto.name = this.name
        roleDto.description = this.description
        // Each permission must already be linked to Hub, since hubUuidNotNull is required for
        // every one.
        roleDto.permissions = this.permissions.map { permission ->
            PermissionJSON().apply { id = permission.hubUuidNotNull }
        }
        return roleDto
    }

    /**
     * Names other than the three default roles pass through unchanged.
     */
    private fun String.toHubRoleName() = when {
            this == DefaultRole.SYSTEM_ADMIN.name -> "System Admin"
            this == DefaultRole.PROJECT_ADMIN.name -> "Project Admin"
            this == DefaultRole.DEVELOPER.name -> "Developer"
            else -> this
        }

    override fun update(youtrackEntity: XdRole) {
        roleClient.updateRole(youtrackEntity.hubUuidNotNull, youtrackEntity.toDto())
    }

    override fun remove(youtrackEntity: XdRole) {
        roleClient.deleteRole(youtrackEntity.hubUuidNotNull, null)
    }
}
