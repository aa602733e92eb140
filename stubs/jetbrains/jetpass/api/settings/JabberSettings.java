// Stand-in for the Hub client library's Jabber settings.
package jetbrains.jetpass.api.settings;

public interface JabberSettings extends Settings {
    boolean isEnabled();

    String getHost();

    String getServiceName();

    Integer getPort();

    String getLogin();

    String getPassword();
}
