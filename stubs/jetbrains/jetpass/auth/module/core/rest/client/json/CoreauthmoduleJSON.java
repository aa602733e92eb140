// Stand-in for the Hub client library's built-in login/password auth module DTO.
package jetbrains.jetpass.auth.module.core.rest.client.json;

import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class CoreauthmoduleJSON extends AuthmoduleJSON {

}
