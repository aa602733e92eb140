// Stand-in for the Hub client library's plain user group object (partial update value).
package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class UserGroupImpl extends UserGroupJSON {
}
