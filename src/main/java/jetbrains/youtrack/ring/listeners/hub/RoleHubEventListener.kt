/*
 * Mirrors Hub role events into local XdRole entities, linked to Hub by hubUuid. On add it fetches
 * the role's id, name and description from Hub and creates a local role. On update it refetches
 * the role with its permission ids, then rewrites the name and description and reconciles the
 * permissions. On removal it deletes the local role. Local roles are found by scanning every
 * XdRole for one whose hubUuid equals the event's target id, and only the first match is touched.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList

class RoleHubEventListener : FilteringHubEventListener<Role>(false) {

    override fun handleAdded(event: Event) {
        val partial = Partial.role(Partial.Role.ID, Partial.Role.NAME, Partial.Role.DESCRIPTION)
        val hubRole = hubClient.accountsClient.roleClient.getRole(event.targetId, partial)
        // When Hub no longer returns the role, nothing is created; a role without a name makes the
        // `!!` throw.
        if (hubRole != null) {
            XdRole.new {
                this.name = hubRole.name!!
                this.description = hubRole.description
                this.hubUuid = hubRole.id
            }
        }
    }

    override fun handleUpdated(event: Event) {
        val partial = Partial.role(Partial.Role.ID, Partial.Role.NAME, Partial.Role.DESCRIPTION, Partial.Role.PERMISSIONS(Partial.Permission.ID))
        val hubRole = hubClient.accountsClient.roleClient.getRole(event.targetId, partial)
        if (hubRole != null) {
            val role = XdRole.all().toList().firstOrNull { it.hubUuid == event.targetId }
            if (role != null) {
                role.name = hubRole.name!!
                role.description = hubRole.description
                val hubRolePermissionIds = hubRole.permissions?.map { it.id } ?: emptyList<String>()
                // Each Permission whose hubUuid is in Hub's list is added and every other one is
                // removed, so the local set ends up matching Hub; a null permissions list removes
                // them all.
                Permission.values().filter { hubRolePermissionIds.contains(it.hubUuid) }.forEach {
                    role.addPermission(it)
                }
                Permission.values().filter { !hubRolePermissionIds.contains(it.hubUuid) }.forEach {
                    role.removePermission(it)
                }
            }
        }
    }

    override fun handleRemoved(event: Event) {
        val role = XdRole.all().toList().firstOrNull { it.hubUuid == event.targetId }
        role?.delete()
    }
}
