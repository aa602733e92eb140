// Stand-in for the Hub client library's user details client (credentials of users in auth modules), all or of one user.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public class UserDetailClient extends ItemClient<DetailsJSON> {
    UserDetailClient(BaseAccountsClient client, String path) { super(client, path, DetailsJSON.class); }

    public Page getUserDetailPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public DetailsJSON getUserDetail(String id, Partial<?> partial) { return get(id, partial); }
    public DetailsJSON updateUserDetail(String id, DetailsJSON details) { return update(id, details); }
    public void deleteUserDetail(String id) { delete(id); }

    public static class Page extends BasePage<DetailsJSON> {
        public List<DetailsJSON> getUserdetails() { return getItems(); }
    }
}
