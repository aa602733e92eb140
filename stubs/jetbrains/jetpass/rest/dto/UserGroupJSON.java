// Stand-in for the Hub client library's user group DTO.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.authority.UserGroup;

public class UserGroupJSON extends IdItemJSON implements UserGroup {
    private String name;
    private String description;
    private Boolean autoJoin;
    private String iconUrl;
    private UserGroupJSON parent;
    private List<ProjectRoleJSON> projectRoles;
    private ProjectJSON project;
    private List<UserJSON> users;
    private List<ProjectTeamJSON> teams;

    public UserGroupJSON() {}

    public UserGroupJSON(UserGroup group) {
        setId(group.getId());
        name = group.getName();
        description = group.getDescription();
        iconUrl = group.getIconUrl();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Boolean getAutoJoin() { return autoJoin; }
    public void setAutoJoin(Boolean autoJoin) { this.autoJoin = autoJoin; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public UserGroupJSON getParent() { return parent; }
    public void setParent(UserGroupJSON parent) { this.parent = parent; }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
    public List<UserJSON> getUsers() { return users; }
    public void setUsers(List<UserJSON> users) { this.users = users; }
    public List<ProjectTeamJSON> getTeams() { return teams; }
    public void setTeams(List<ProjectTeamJSON> teams) { this.teams = teams; }
}
