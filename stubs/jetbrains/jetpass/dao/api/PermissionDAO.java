// Stand-in for the Hub client library's permission DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.client.accounts.PermissionClient;

public interface PermissionDAO extends DAO<Permission> {
    PermissionClient getClient();
}
