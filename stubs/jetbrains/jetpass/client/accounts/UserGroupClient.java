// Stand-in for the Hub client library's user group client.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class UserGroupClient extends ItemClient<UserGroupJSON> {
    public UserGroupClient(BaseAccountsClient client) { super(client, "usergroups", UserGroupJSON.class); }

    public Page getUserGroupPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public UserGroupJSON getUserGroup(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the name is taken. */
    public UserGroupJSON createUserGroup(UserGroupJSON group, Partial<?> partial) { return create(group, partial); }
    public UserGroupJSON updateUserGroup(String id, UserGroupJSON group) { return update(id, group); }
    public void deleteUserGroup(String id) { delete(id); }
    public MembersClient getUsersClient(String groupId) { return new MembersClient(client, path + "/" + groupId + "/users"); }

    public static class Page extends BasePage<UserGroupJSON> {
        public List<UserGroupJSON> getUsergroups() { return getItems(); }
    }
}
