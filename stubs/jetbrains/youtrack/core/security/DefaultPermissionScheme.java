// Stand-in for the host's default permission scheme (a parameter type only).
package jetbrains.youtrack.core.security;

public class DefaultPermissionScheme {
}
