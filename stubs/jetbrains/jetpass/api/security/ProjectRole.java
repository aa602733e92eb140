// Stand-in for the Hub client library's grant of one role in one project to one owner (user, group or team).
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface ProjectRole {
    Role getRole();

    Project getProject();

    IdItem getOwner();
}
