// Stand-in for the Hub client library's user group.
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.IdItem;

public interface UserGroup extends IdItem {
    String getName();

    String getDescription();

    String getIconUrl();
}
