// Stand-in for the Hub client library's client of the own members of a group or team.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.rest.dto.UserJSON;

public class MembersClient extends ItemClient<UserJSON> {
    MembersClient(BaseAccountsClient client, String path) { super(client, path, UserJSON.class); }

    public UserJSON addUser(UserJSON user) { return create(user, null); }
    /** 404 when the user is not an own member. */
    public void removeUser(String userId) { delete(userId); }
}
