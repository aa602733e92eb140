/*
 * Keeps YouTrack default roles in step with the default roles held in Hub. Only bulk export and
 * update do any work; single add, export and remove always throw. Bulk export reads the role keys
 * on the YouTrack service once. It adds each role whose key is missing and sends the rest through
 * update. Update writes the role into the YouTrack service under the id of its matching Hub role.
 * It then, separately, pushes the role's permissions to the Hub service's own default role.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.hubService
import mu.KLogging

class DefaultRoleHubSyncAdapter : HubSyncAdapter<DefaultRole>() {
    override fun remove(youtrackEntity: DefaultRole) {
        throw UnsupportedOperationException("Default role cannot be removed")
    }

    /**
     * Single-role add and export both throw, so roles reach Hub only through bulkExport or update.
     */
    override fun add(youtrackEntity: DefaultRole): HubExportResult {
        throw UnsupportedOperationException("Dynamic default role export is not supported")
    }

    override fun export(youtrackEntity: DefaultRole): HubExportResult {
        throw UnsupportedOperationException("Dynamic default role export is not supported")
    }

    override fun bulkExport(entities: Iterable<DefaultRole>) {
        // The key list is read once before the loop, so it does not see roles added earlier in
        // this same call; a key repeated in entities is sent to addDefaultRole twice.
        val defaultRoleKeys = getClient().getDefaultRolePage(null, null).items.map { it.key }

        for (role in entities) {
            try {
                // Only the add is wrapped in retry; the update path catches service errors itself
                // and logs them.
                if (!defaultRoleKeys.contains(role.hubRoleKey)) retry {
                    getClient().addDefaultRole(toDto(role), null)
                } else
                update(role)
            } catch (e: RuntimeException) {
                FailureExportResult("Failed to export default role into Hub", e)
            }
        }
    }

    override fun update(youtrackEntity: DefaultRole) {
        // The lookup is by key among the YouTrack service's default roles. The page read is
        // outside any try, so its errors reach the caller.
        val defaultRole = getClient().getDefaultRolePage(null, null).defaultroles.find {
            it.key == youtrackEntity.hubRoleKey
        }
        // When no role matches, nothing is thrown: a warning is logged and the Hub-service step
        // below still runs.
        if (defaultRole == null) {
            logger.warn("Default role ${youtrackEntity.name} update has not been replicated to Hub - no matching role found")
        } else {
            val serviceJson = ServiceJSON()
            val updatedRole = toDto(youtrackEntity)
            // The found role's id targets the existing role. Only this one role is set on the
            // service payload.
            updatedRole.id = defaultRole.id
            serviceJson.defaultRoles = setOf(updatedRole)
            try {
                hubClient.accountsClient.serviceClient.updateService(ringSettings.serviceId!!, serviceJson)
            } catch (e: RuntimeException) {
                logger.warn("Default role ${youtrackEntity.name} update has not been replicated to Hub", e)
            }
        }
        // the Hub service's own default role carries the key without the "youtrack-" prefix
        val hubDefaultRole = hubClient.accountsClient.serviceClient.getDefaultRolesClient(hubService.uuid).getDefaultRolePage(null, null).defaultroles.find {
            it.key == youtrackEntity.hubRoleKey.replace("youtrack-", "")
        }
        if (hubDefaultRole != null) {
            val serviceJson = ServiceJSON()
            // This DTO carries only permissions, so name, description and key are left unset in
            // the payload.
            val hubRole = toHubDefaultRoleDto(youtrackEntity)
            hubRole.id = hubDefaultRole.id
            serviceJson.defaultRoles = setOf(hubRole)
            try {
                hubClient.accountsClient.serviceClient.updateService(hubService.uuid, serviceJson)
            } catch (e: RuntimeException) {
                logger.warn("Default role ${youtrackEntity.name} update has not been replicated to Hub", e)
            }
        }

    }

    /**
     * Copies name, description and key, and turns each permission into a PermissionJSON whose only
     * field is its hubUuid as id.
     */
    internal fun toDto(role: DefaultRole): RoleJSON {
        val roleDto = RoleJSON()
        roleDto.name = role.name
        roleDto.description = role.description
        roleDto.key = role.hubRoleKey
        roleDto.permissions = role.permissions.map {
            val permission = PermissionJSON()
            permission.id = it.hubUuid
            permission
        }
        return roleDto
    }

    private fun toHubDefaultRoleDto(role: DefaultRole): RoleJSON {
        val roleDto = RoleJSON()
        roleDto.permissions = role.permissions.map {
            val permission = PermissionJSON()
            permission.id = it.hubUuid
            permission
        }
        return roleDto
    }

    internal fun getClient(): ServiceClient.DefaultRoleClient {
        // serviceId!! throws NullPointerException when ringSettings holds no service id.
        return hubClient.accountsClient.serviceClient.getDefaultRolesClient(ringSettings.serviceId!!)
    }

    companion object : KLogging()
}
