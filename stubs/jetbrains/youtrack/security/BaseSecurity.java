// Stand-in for the host's base security: root and guest users and group membership; the permission checks are the subclass's.
package jetbrains.youtrack.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.service.UserServiceKt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public abstract class BaseSecurity implements Security {
    private static UserService users() {
        return UserServiceKt.getUserService();
    }

    public void createRoot(String login, String password, String fullname) {
        users().createRoot(login, password, fullname);
    }

    public void initPermissionScheme(DefaultPermissionScheme dps) {
    }

    public Entity getGuest() {
        return users().getGuest();
    }

    public Entity getRoot() {
        return users().getRoot();
    }

    public void restoreRoot(String login, String password) {
        users().restoreRoot(login, password);
    }

    public void addUserToUserGroup(Entity user, Entity userGroup) {
        users().addToGroup(user, userGroup);
    }

    public void removeUserFromUserGroup(Entity user, Entity userGroup) {
        users().removeFromGroup(user, userGroup);
    }

    public String getImplementationName(boolean localize) {
        throw new UnsupportedOperationException();
    }

    public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
        throw new UnsupportedOperationException();
    }

    public Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived) {
        throw new UnsupportedOperationException();
    }

    public Set<Entity> getProjectsWithRoles(Entity group) {
        throw new UnsupportedOperationException();
    }

    public boolean hasRole(Entity user, String roleName) {
        throw new UnsupportedOperationException();
    }

    public boolean hasRole(Entity user, Entity project, String roleName) {
        throw new UnsupportedOperationException();
    }

    public boolean hasPermission(Entity user, Permission permission) {
        throw new UnsupportedOperationException();
    }

    public boolean hasPermissionInGlobalProject(Entity user, Permission permission) {
        throw new UnsupportedOperationException();
    }

    public boolean hasPermission(Entity user, Permission permission, Entity project) {
        throw new UnsupportedOperationException();
    }
}
