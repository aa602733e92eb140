// Stand-in for the host's base authentication manager: the host login flow calls authorize().
package jetbrains.charisma.authentication;

public abstract class BaseAuthenticationManager implements IAuthenticationManager {
    // Re-declared here so that subclasses name the builders unqualified.
    public abstract static class LoginUrlBuilder extends IAuthenticationManager.LoginUrlBuilder {
        public LoginUrlBuilder(IAuthenticationManager manager) {
            super(manager);
        }
    }

    public abstract static class LogoutUrlBuilder extends IAuthenticationManager.LogoutUrlBuilder {
        public LogoutUrlBuilder(IAuthenticationManager manager) {
            super(manager);
        }
    }
}
