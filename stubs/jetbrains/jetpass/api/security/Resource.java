// Stand-in for the Hub client library's resource (an entity of a service placed in a Hub project).
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;

public interface Resource extends IdItem {
    String getKey();

    String getName();

    Project getProject();

    Service getService();
}
