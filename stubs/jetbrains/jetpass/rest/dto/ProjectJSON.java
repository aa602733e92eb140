// Stand-in for the Hub client library's project DTO.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.security.Project;

public class ProjectJSON extends IdItemJSON implements Project {
    private String key;
    private String name;
    private String description;
    private Boolean defaultIcon;
    private String iconUrl;
    private String icon;
    private Boolean archived;
    private Boolean global;
    private UserJSON owner;
    private ProjectTeamJSON team;
    private List<ProjectRoleJSON> projectRoles;
    private List<ResourceJSON> resources;

    public ProjectJSON() {}

    public ProjectJSON(Project project) {
        setId(project.getId());
        key = project.getKey();
        name = project.getName();
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Boolean isDefaultIcon() { return defaultIcon; }
    public void setDefaultIcon(Boolean defaultIcon) { this.defaultIcon = defaultIcon; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public Boolean isArchived() { return archived; }
    public void setArchived(Boolean archived) { this.archived = archived; }
    public Boolean isGlobal() { return global; }
    public void setGlobal(Boolean global) { this.global = global; }
    public UserJSON getOwner() { return owner; }
    public void setOwner(UserJSON owner) { this.owner = owner; }
    public ProjectTeamJSON getTeam() { return team; }
    public void setTeam(ProjectTeamJSON team) { this.team = team; }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
    public List<ResourceJSON> getResources() { return resources; }
    public void setResources(List<ResourceJSON> resources) { this.resources = resources; }
}
