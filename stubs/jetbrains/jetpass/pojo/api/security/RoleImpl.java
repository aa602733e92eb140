// Stand-in for the Hub client library's plain role object.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.rest.dto.RoleJSON;

public class RoleImpl extends RoleJSON {
}
