// Stand-in for the host's interface of the integration configuration (the module implements it).
package jetbrains.youtrack.api.ring;

public interface RingConfig {
    boolean isEnabled();

    boolean isBroken();

    boolean hasEmbeddedHub();

    void initHubIntegration();
}
