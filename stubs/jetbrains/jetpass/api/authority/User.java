// Stand-in for the Hub client library's user.
package jetbrains.jetpass.api.authority;

import java.util.Collection;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.security.Project;

public interface User extends IdItem {
    String getLogin();

    String getName();

    Boolean isBanned();

    Boolean isGuest();

    Collection<? extends UserGroup> getGroups();

    Collection<? extends ProjectTeam> getTransitiveTeams();

    Collection<? extends Project> getFavoriteProjects();

    Profile getProfile();

    Iterable<? extends VcsUserName> getVcsUserNames();

    interface VcsUserName {
        String getName();
    }
}
