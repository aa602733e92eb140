// Stand-in for the host's base authentication manager: the host login flow calls authorize().
package jetbrains.charisma.authentication;

public abstract class BaseAuthenticationManager implements IAuthenticationManager {
}
