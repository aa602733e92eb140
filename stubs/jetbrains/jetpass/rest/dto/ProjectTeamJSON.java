// Stand-in for the Hub client library's project team DTO.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.authority.ProjectTeam;

public class ProjectTeamJSON extends IdItemJSON implements ProjectTeam {
    private String name;
    private ProjectJSON project;
    private List<UserJSON> users;
    private List<UserJSON> ownUsers;
    private List<UserGroupJSON> groups;
    private List<ProjectRoleJSON> projectRoles;

    public ProjectTeamJSON() {}

    public ProjectTeamJSON(ProjectTeam team) {
        setId(team.getId());
        name = team.getName();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
    public List<UserJSON> getUsers() { return users; }
    public void setUsers(List<UserJSON> users) { this.users = users; }
    public List<UserJSON> getOwnUsers() { return ownUsers; }
    public void setOwnUsers(List<UserJSON> ownUsers) { this.ownUsers = ownUsers; }
    public List<UserGroupJSON> getGroups() { return groups; }
    public void setGroups(List<UserGroupJSON> groups) { this.groups = groups; }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
}
