// Stand-in for the Hub client library's permission DTO.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.security.Permission;

public class PermissionJSON extends IdItemJSON implements Permission {
    private String key;
    private String name;
    private String description;
    private String operation;
    private String entityType;
    private Boolean global;
    private List<PermissionJSON> impliedPermissions;
    private ServiceJSON service;

    public PermissionJSON() {}

    public PermissionJSON(Permission permission) {
        setId(permission.getId());
        key = permission.getKey();
        name = permission.getName();
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getEntityType() { return entityType; }
    public void setEntityType(String entityType) { this.entityType = entityType; }
    public Boolean isGlobal() { return global; }
    public void setGlobal(Boolean global) { this.global = global; }
    public List<PermissionJSON> getImpliedPermissions() { return impliedPermissions; }
    public void setImpliedPermissions(List<PermissionJSON> impliedPermissions) { this.impliedPermissions = impliedPermissions; }
    public ServiceJSON getService() { return service; }
    public void setService(ServiceJSON service) { this.service = service; }
}
