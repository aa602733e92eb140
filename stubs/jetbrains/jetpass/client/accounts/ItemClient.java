// Stand-in part of the Hub client library: the calls every entity client makes on its collection path.
package jetbrains.jetpass.client.accounts;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.client.HubJson;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;

public abstract class ItemClient<T> {
    protected final BaseAccountsClient client;
    protected final String path;
    protected final Class<T> type;

    protected ItemClient(BaseAccountsClient client, String path, Class<T> type) {
        this.client = client;
        this.path = path;
        this.type = type;
    }

    /** Without top, a page holds every match. */
    protected <P extends BasePage<T>> P page(P page, Filter filter, Partial<?> partial) {
        Map<String, Object> params = filter == null ? new HashMap<>() : filter.toParams();
        params.put("fields", partial == null ? null : partial.toString());
        JsonNode json = client.call("GET", path, params, null);
        page.fill(HubJson.list(json.get("items"), type), json.path("skip").asInt(), json.path("total").asInt());
        return page;
    }

    protected T get(String id, Partial<?> partial) {
        return client.callOrNull("GET", path + "/" + id, fields(partial), type);
    }

    protected T create(Object item, Partial<?> partial) {
        return client.call("POST", path, fields(partial), item, type);
    }

    /** Applies the non-null fields of item; lists given replace the stored ones. */
    protected T update(String id, Object item) {
        return client.call("POST", path + "/" + id, null, item, type);
    }

    protected void delete(String id) {
        client.call("DELETE", path + "/" + id, null, null);
    }

    /** Grants a role in a project to a user, group or team (owner id); the other grants stay. */
    public T addProjectRole(String ownerId, ProjectRoleJSON projectRole) {
        return client.call("POST", path + "/" + ownerId + "/projectRoles", null, projectRole, type);
    }

    public void removeProjectRole(String ownerId, String projectRoleId) {
        client.call("DELETE", path + "/" + ownerId + "/projectRoles/" + projectRoleId, null, null);
    }

    protected static Map<String, Object> fields(Partial<?> partial) {
        Map<String, Object> params = new HashMap<>();
        params.put("fields", partial == null ? null : partial.toString());
        return params;
    }
}
