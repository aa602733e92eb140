// Stand-in for the Hub client library's service (an application registered in Hub).
package jetbrains.jetpass.api;

import java.util.Collection;

import jetbrains.jetpass.api.security.Permission;

public interface Service extends IdItem {
    String getKey();

    String getName();

    String getApplicationName();

    String getSecret();

    String getHomeUrl();

    Boolean isTrusted();

    Collection<String> getBaseUrls();

    Collection<String> getRedirectUris();

    Collection<? extends Permission> getPermissions();
}
