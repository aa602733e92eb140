// Stand-in for the host's login context: credentials of one login attempt and the matching local user.
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public class LoginContext {
    private final String login;
    private final String password;
    private final Entity user;

    public LoginContext(String login, String password, Entity user) {
        this.login = login;
        this.password = password;
        this.user = user;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public Entity getUser() {
        return user;
    }
}
