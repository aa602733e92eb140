// Stand-in for the persistence library's environment configuration: the read-only switch.
package jetbrains.exodus.env;

public class EnvironmentConfig {
    private volatile boolean envIsReadonly;

    public boolean getEnvIsReadonly() {
        return envIsReadonly;
    }

    /**
     * Returns nothing in this stub, unlike Xodus, whose setter returns the config for chaining.
     */
    public void setEnvIsReadonly(boolean readonly) {
        envIsReadonly = readonly;
    }
}
