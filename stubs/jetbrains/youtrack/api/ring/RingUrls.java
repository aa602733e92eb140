// Stand-in for the host's interface of the integration URLs (the module implements it).
package jetbrains.youtrack.api.ring;

public interface RingUrls {
    String getHubUrl();
}
