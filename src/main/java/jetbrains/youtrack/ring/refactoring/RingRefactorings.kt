/*
 * Grants permissions to the Hub roles that match a query. applyChangeToRoles asks the Hub accounts
 * role client for a page of roles matching the query and passes each role to a callback.
 * addPermissionToRoleByQuery supplies a callback that adds every given permission to that role.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid

fun addPermissionToRoleByQuery(query: String, vararg permissions: Permission) {
    applyChangeToRoles(query) {
        it.apply {
            // Each permission is sent as a PermissionJSON that carries only its Hub UUID. The
            // role's id!! throws if a returned role has no id.
            permissions.map { permission -> PermissionJSON().apply { id = permission.hubUuid } }.forEach { p ->
                ringApi.roleDAO.client.getPermissionsClient(id!!).addPermission(p)
            }
        }
    }
}

fun applyChangeToRoles(query: String, action: (RoleJSON) -> Unit) {
    val client = hubClient.accountsClient.roleClient
    // The action runs once per item in the returned page, in order; if no role matches, it never
    // runs.
    client.getRolePage(Filter().query(query), null).items.forEach(action)
}
