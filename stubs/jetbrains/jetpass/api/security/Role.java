// Stand-in for the Hub client library's role.
package jetbrains.jetpass.api.security;

import java.util.Collection;

import jetbrains.jetpass.api.IdItem;

public interface Role extends IdItem {
    String getName();

    String getDescription();

    String getKey();

    Collection<? extends Permission> getPermissions();
}
