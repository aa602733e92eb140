// Stand-in for the Hub client library's user group DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.ProjectRole;

public interface UserGroupDAO extends DAO<UserGroup> {
    UserGroup getRootUserGroup();

    void addRole(String groupId, ProjectRole projectRole);
}
