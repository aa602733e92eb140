// Stand-in for the host's security interface (permissions, roles, root and guest users).
package jetbrains.youtrack.core.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;

public interface Security {
    void createRoot(String login, String password, String fullname);

    void initPermissionScheme(DefaultPermissionScheme dps);

    List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived);

    Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived);

    Set<Entity> getProjectsWithRoles(Entity group);

    Entity getGuest();

    Entity getRoot();

    void restoreRoot(String login, String password);

    boolean hasRole(Entity user, String roleName);

    boolean hasRole(Entity user, Entity project, String roleName);

    boolean hasPermission(Entity user, Permission permission);

    boolean hasPermissionInGlobalProject(Entity user, Permission permission);

    boolean hasPermission(Entity user, Permission permission, Entity project);

    void addUserToUserGroup(Entity user, Entity userGroup);

    void removeUserFromUserGroup(Entity user, Entity userGroup);

    String getImplementationName(boolean localize);

    final class CustomFieldsAccess {
        public static final CustomFieldsAccess UNSORTED_READ = new CustomFieldsAccess(false, true, false);
        public static final CustomFieldsAccess UNSORTED_WRITE = new CustomFieldsAccess(false, false, false);

        public final boolean sorted;
        public final boolean read;
        public final boolean removed;

        public CustomFieldsAccess(boolean sorted, boolean read, boolean removed) {
            this.sorted = sorted;
            this.read = read;
            this.removed = removed;
        }
    }
}
