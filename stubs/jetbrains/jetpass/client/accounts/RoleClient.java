// Stand-in for the Hub client library's role client.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;

public class RoleClient extends ItemClient<RoleJSON> {
    public RoleClient(BaseAccountsClient client) { super(client, "roles", RoleJSON.class); }

    public Page getRolePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public RoleJSON getRole(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the name or key is taken. */
    public RoleJSON createRole(RoleJSON role, Partial<?> partial) { return create(role, partial); }
    public RoleJSON updateRole(String id, RoleJSON role) { return update(id, role); }
    public void deleteRole(String id, Partial<?> partial) { delete(id); }
    public RolePermissionsClient getPermissionsClient(String roleId) { return new RolePermissionsClient(client, path + "/" + roleId + "/permissions"); }

    public static class Page extends BasePage<RoleJSON> {
        public List<RoleJSON> getRoles() { return getItems(); }
    }

    public static class RolePermissionsClient extends ItemClient<PermissionJSON> {
        RolePermissionsClient(BaseAccountsClient client, String path) { super(client, path, PermissionJSON.class); }

        /** Adds the permission (by id) to the role. */
        public PermissionJSON addPermission(PermissionJSON permission) { return create(permission, null); }
        public void removePermission(String permissionId) { delete(permissionId); }
    }
}
