// Stand-in for the Hub client library's user client.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import java.util.Map;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

public class UserClient extends ItemClient<UserJSON> {
    public UserClient(BaseAccountsClient client) { super(client, "users", UserJSON.class); }

    public Page getUserPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public UserJSON getUser(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the login is taken. */
    public UserJSON createUser(UserJSON user, Partial<?> partial) { return create(user, partial); }
    public UserJSON updateUser(String id, UserJSON user) { return update(id, user); }
    public void deleteUser(String id) { delete(id); }

    /** Merges the users into the first one (the others are removed, their ids become its aliases) and sets the given login, name, email, jabber. */
    public UserJSON mergeUsers(List<String> userIds, String login, String name, String email, String jabber) {
        return client.call("POST", "usermerge", null, Map.of("users", userIds, "login", login, "name", name,
                "email", email == null ? "" : email, "jabber", jabber == null ? "" : jabber), UserJSON.class);
    }

    public FavoriteProjectsClient getFavoriteProjectsClient(String userId) { return new FavoriteProjectsClient(client, userId); }
    public UserDetailClient getUserDetailsClient(String userId) { return new UserDetailClient(client, "users/" + userId + "/userdetails"); }

    public static class Page extends BasePage<UserJSON> {
        public List<UserJSON> getUsers() { return getItems(); }
    }

    public static class FavoriteProjectsClient extends ItemClient<ProjectJSON> {
        FavoriteProjectsClient(BaseAccountsClient client, String userId) { super(client, "users/" + userId + "/favoriteProjects", ProjectJSON.class); }

        public ProjectJSON addFavoriteProject(ProjectJSON project, Partial<?> partial) { return create(project, partial); }
        public void removeFavoriteProject(String projectId) { delete(projectId); }
    }
}
