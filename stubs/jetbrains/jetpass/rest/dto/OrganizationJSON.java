// Stand-in for the Hub client library's organization DTO.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.security.Organization;

public class OrganizationJSON extends IdItemJSON implements Organization {
    private String name;
    private String key;
    private String description;
    private String iconUrl;
    private List<ProjectJSON> projects;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public List<ProjectJSON> getProjects() { return projects; }
    public void setProjects(List<ProjectJSON> projects) { this.projects = projects; }
}
