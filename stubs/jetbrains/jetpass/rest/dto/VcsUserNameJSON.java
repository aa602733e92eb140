// Stand-in for the Hub client library's VCS user name DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.User;

public class VcsUserNameJSON implements User.VcsUserName {
    private String name;

    public VcsUserNameJSON() {}

    public VcsUserNameJSON(User.VcsUserName source) {
        name = source.getName();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
