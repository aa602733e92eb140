// Stand-in for the Hub client library's permission.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface Permission extends IdItem {
    String getKey();

    String getName();
}
