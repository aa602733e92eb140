// Stand-in for the Hub client library's project.
package jetbrains.jetpass.api.security;

import java.util.Collection;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.ProjectTeam;

public interface Project extends IdItem {
    String getName();

    String getKey();

    String getDescription();

    String getIcon();

    String getIconUrl();

    Boolean isArchived();

    Boolean isGlobal();

    ProjectTeam getTeam();

    Collection<? extends ProjectRole> getProjectRoles();

    Collection<? extends Resource> getResources();
}
