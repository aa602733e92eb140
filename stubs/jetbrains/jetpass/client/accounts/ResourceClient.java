// Stand-in for the Hub client library's resource client.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class ResourceClient extends ItemClient<ResourceJSON> {
    public ResourceClient(BaseAccountsClient client) { super(client, "resources", ResourceJSON.class); }

    public Page getResourcePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public ResourceJSON getResource(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the key or name is taken; the resource belongs to resource.service. */
    public ResourceJSON createResource(ResourceJSON resource, Partial<?> partial) { return create(resource, partial); }
    /** A project given (by id) moves the resource into that project. */
    public ResourceJSON updateResource(String id, ResourceJSON resource) { return update(id, resource); }
    public void deleteResource(String id) { delete(id); }

    public ResourceJSON getResourceByName(String name, Partial<?> partial) {
        List<ResourceJSON> items = getResourcePage(new Filter().query("name: {" + name + "}"), partial).getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    public static class Page extends BasePage<ResourceJSON> {
        public List<ResourceJSON> getResources() { return getItems(); }
    }
}
