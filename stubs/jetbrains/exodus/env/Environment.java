// Stand-in for the persistence library's storage environment: open state and configuration.
package jetbrains.exodus.env;

public interface Environment {
    boolean isOpen();

    EnvironmentConfig getEnvironmentConfig();
}
