// Stand-in for the Hub client library's auth module client (items come as their concrete class).
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class AuthModuleClient extends ItemClient<AuthmoduleJSON> {
    public AuthModuleClient(BaseAccountsClient client) { super(client, "authmodules", AuthmoduleJSON.class); }

    public Page getAuthModulePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public AuthmoduleJSON getAuthModule(String id, Partial<?> partial) { return get(id, partial); }
    public AuthmoduleJSON createAuthModule(AuthmoduleJSON module, Partial<?> partial) { return create(module, partial); }
    public AuthmoduleJSON updateAuthModule(String id, AuthmoduleJSON module) { return update(id, module); }
    public void deleteAuthModule(String id) { delete(id); }

    /** The module whose server URL is url, or null. */
    public AuthmoduleJSON getAuthModuleByUrl(String url, Partial<?> partial) {
        List<AuthmoduleJSON> items = getAuthModulePage(new Filter().query("serverUrl: {" + url + "}"), partial).getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    public static class Page extends BasePage<AuthmoduleJSON> {
        public List<AuthmoduleJSON> getAuthmodules() { return getItems(); }
    }
}
