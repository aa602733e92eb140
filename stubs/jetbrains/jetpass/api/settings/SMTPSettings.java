// Stand-in for the Hub client library's SMTP settings.
package jetbrains.jetpass.api.settings;

public interface SMTPSettings extends Settings {
    boolean isEnabled();

    String getHost();

    Integer getPort();

    String getFrom();

    String getLogin();

    String getPassword();

    String getProtocol();
}
