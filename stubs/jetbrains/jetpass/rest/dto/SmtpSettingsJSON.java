// Stand-in for the Hub client library's SMTP settings DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.SMTPSettings;

public class SmtpSettingsJSON extends SettingJSON implements SMTPSettings {
    private Boolean enabled;
    private String host;
    private Integer port;
    private String protocol;
    private String from;
    private String login;
    private String password;
    private KeyStoreJSON keyStore;
    private String envelopeFrom;

    public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public KeyStoreJSON getKeyStore() { return keyStore; }
    public void setKeyStore(KeyStoreJSON keyStore) { this.keyStore = keyStore; }
    public String getEnvelopeFrom() { return envelopeFrom; }
    public void setEnvelopeFrom(String envelopeFrom) { this.envelopeFrom = envelopeFrom; }
}
