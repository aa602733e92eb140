// Stand-in for the host's configuration parameters: read from system properties.
package jetbrains.charisma.main;

public final class ConfigurationParameter {
    private ConfigurationParameter() {
    }

    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    public static String getParameter(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
