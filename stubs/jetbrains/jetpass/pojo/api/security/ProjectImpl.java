// Stand-in for the Hub client library's plain project object.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.rest.dto.ProjectJSON;

public class ProjectImpl extends ProjectJSON {
}
