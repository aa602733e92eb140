// Stand-in for the Hub client library's project team.
package jetbrains.jetpass.api.authority;

import java.util.Collection;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Project;

public interface ProjectTeam extends IdItem {
    String getName();

    Project getProject();

    Collection<? extends User> getUsers();

    Collection<? extends UserGroup> getGroups();

    Collection<? extends User> getOwnUsers();
}
