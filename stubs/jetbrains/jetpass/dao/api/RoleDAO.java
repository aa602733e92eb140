// Stand-in for the Hub client library's role DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.accounts.RoleClient;

public interface RoleDAO extends DAO<Role> {
    void addPermission(Role role, Permission permission);

    RoleClient getClient();
}
