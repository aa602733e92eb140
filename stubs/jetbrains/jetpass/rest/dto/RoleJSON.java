// Stand-in for the Hub client library's role DTO.
package jetbrains.jetpass.rest.dto;

import java.util.Collection;

import jetbrains.jetpass.api.security.Role;

public class RoleJSON extends IdItemJSON implements Role {
    private String name;
    private String description;
    private String key;
    private Collection<PermissionJSON> permissions;
    private ServiceJSON service;

    public RoleJSON() {}

    public RoleJSON(Role role) {
        setId(role.getId());
        name = role.getName();
        description = role.getDescription();
        key = role.getKey();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Collection<PermissionJSON> getPermissions() { return permissions; }
    public void setPermissions(Collection<PermissionJSON> permissions) { this.permissions = permissions; }
    public ServiceJSON getService() { return service; }
    public void setService(ServiceJSON service) { this.service = service; }
}
