// Stand-in for the Hub client library's plain project role: a role in a project, owner not set.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;

public class ProjectRoleImpl implements ProjectRole {
    private final Project project;
    private final Role role;

    public ProjectRoleImpl(Project project, Role role) {
        this.project = project;
        this.role = role;
    }

    public Project getProject() { return project; }
    public Role getRole() { return role; }
    public IdItem getOwner() { return null; }
}
