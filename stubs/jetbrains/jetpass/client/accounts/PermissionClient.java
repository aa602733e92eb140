// Stand-in for the Hub client library's permission client (permissions are created under their service).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.PermissionJSON;

public class PermissionClient extends ItemClient<PermissionJSON> {
    public PermissionClient(BaseAccountsClient client) { super(client, "permissions", PermissionJSON.class); }

    public Page getPermissionPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public PermissionJSON getPermission(String id, Partial<?> partial) { return get(id, partial); }
    public PermissionJSON updatePermission(String id, PermissionJSON permission) { return update(id, permission); }
    public void deletePermission(String id) { delete(id); }

    public static class Page extends BasePage<PermissionJSON> {
    }
}
