// Stand-in for the host's authentication manager interface and its URL builders.
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public interface IAuthenticationManager {
    Entity authorize(LoginContext context);

    LoginUrlBuilder getLogin();

    LogoutUrlBuilder getLogout();

    abstract class LoginUrlBuilder {
        public String returnTo;
        public String message;
        public boolean renew;

        public LoginUrlBuilder(IAuthenticationManager manager) {
        }

        public abstract String url();

        public LoginUrlBuilder renew() {
            renew = true;
            return this;
        }

        public LoginUrlBuilder returnTo(String url) {
            returnTo = url;
            return this;
        }
    }

    abstract class LogoutUrlBuilder {
        public LogoutUrlBuilder(IAuthenticationManager manager) {
        }

        public abstract String url();
    }
}
