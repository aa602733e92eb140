// Stand-in for the Hub client library's organization.
package jetbrains.jetpass.api.security;

import java.util.Collection;

import jetbrains.jetpass.api.IdItem;

public interface Organization extends IdItem {
    String getName();

    String getKey();

    String getDescription();

    String getIconUrl();

    Collection<? extends Project> getProjects();
}
