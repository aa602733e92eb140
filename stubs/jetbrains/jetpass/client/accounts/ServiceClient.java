// Stand-in for the Hub client library's service client, with the default roles, permissions, resources and viewers of a service.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class ServiceClient extends ItemClient<ServiceJSON> {
    public ServiceClient(BaseAccountsClient client) { super(client, "services", ServiceJSON.class); }

    public Page getServicePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public ServiceJSON getService(String id, Partial<?> partial) { return get(id, partial); }
    /** Hub generates id and secret when absent; 409 when the id is taken. */
    public ServiceJSON createService(ServiceJSON service, Partial<?> partial) { return create(service, partial); }
    public ServiceJSON updateService(String id, ServiceJSON service) { return update(id, service); }
    public void deleteService(String id) { delete(id); }
    public DefaultRoleClient getDefaultRolesClient(String serviceId) { return new DefaultRoleClient(client, sub(serviceId, "defaultRoles")); }
    public PermissionClient getPermissionsClient(String serviceId) { return new PermissionClient(client, sub(serviceId, "permissions")); }
    public ServiceResourcesClient getResourcesClient(String serviceId) { return new ServiceResourcesClient(client, sub(serviceId, "resources")); }
    public ViewersClient getViewersClient(String serviceId) { return new ViewersClient(client, sub(serviceId, "viewers")); }

    private String sub(String serviceId, String name) { return path + "/" + serviceId + "/" + name; }

    public static class Page extends BasePage<ServiceJSON> {
        public List<ServiceJSON> getServices() { return getItems(); }
    }

    public static class DefaultRoleClient extends ItemClient<RoleJSON> {
        DefaultRoleClient(BaseAccountsClient client, String path) { super(client, path, RoleJSON.class); }

        public Page getDefaultRolePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
        /** Creates the role (or takes the one with its id) and marks it as a default role of the service. */
        public RoleJSON addDefaultRole(RoleJSON role, Partial<?> partial) { return create(role, partial); }

        public static class Page extends BasePage<RoleJSON> {
            public List<RoleJSON> getDefaultroles() { return getItems(); }
        }
    }

    public static class PermissionClient extends ItemClient<PermissionJSON> {
        PermissionClient(BaseAccountsClient client, String path) { super(client, path, PermissionJSON.class); }

        /** Creates the permission under the service. */
        public PermissionJSON addPermission(PermissionJSON permission, Partial<?> partial) { return create(permission, partial); }
    }

    public static class ServiceResourcesClient extends ItemClient<ResourceJSON> {
        ServiceResourcesClient(BaseAccountsClient client, String path) { super(client, path, ResourceJSON.class); }

        public Page getResourcePage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
        public ResourceJSON getResource(String id, Partial<?> partial) { return get(id, partial); }

        public static class Page extends BasePage<ResourceJSON> {
            public List<ResourceJSON> getResources() { return getItems(); }
        }
    }

    public static class ViewersClient extends ItemClient<UserGroupJSON> {
        ViewersClient(BaseAccountsClient client, String path) { super(client, path, UserGroupJSON.class); }

        public UserGroupJSON addViewer(UserGroupJSON group, Partial<?> partial) { return create(group, partial); }
    }
}
