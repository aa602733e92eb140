// Stand-in for the Hub client library's bundle of users to import in one call.
package jetbrains.jetpass.importing.dto.json;

import java.util.List;

import jetbrains.jetpass.rest.dto.UserJSON;

public class UserBundleJSON {
    private List<UserJSON> users;

    public List<UserJSON> getUsers() { return users; }
    public void setUsers(List<UserJSON> users) { this.users = users; }
}
