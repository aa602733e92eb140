// Stand-in for the Hub client library's project role DTO (a role granted in a project; owner: user, group or team).
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.ProjectRole;

public class ProjectRoleJSON implements ProjectRole {
    private String id;
    private ProjectJSON project;
    private RoleJSON role;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "$type")
    @JsonSubTypes({@JsonSubTypes.Type(value = UserJSON.class, name = "user"), @JsonSubTypes.Type(value = UserGroupJSON.class, name = "usergroup"),
            @JsonSubTypes.Type(value = ProjectTeamJSON.class, name = "projectteam")})
    private IdItemJSON owner;

    public ProjectRoleJSON() {}

    public ProjectRoleJSON(ProjectRole projectRole) {
        project = projectRole.getProject() == null ? null : new ProjectJSON(projectRole.getProject());
        role = projectRole.getRole() == null ? null : new RoleJSON(projectRole.getRole());
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
    public RoleJSON getRole() { return role; }
    public void setRole(RoleJSON role) { this.role = role; }
    public IdItemJSON getOwner() { return owner; }
}
