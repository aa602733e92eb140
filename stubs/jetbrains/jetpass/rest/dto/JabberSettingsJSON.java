// Stand-in for the Hub client library's Jabber settings DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.JabberSettings;

public class JabberSettingsJSON extends SettingJSON implements JabberSettings {
    private Boolean enabled;
    private String host;
    private Integer port;
    private String serviceName;
    private String login;
    private String password;
    private Boolean saslEnabled;

    public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Boolean isSASLEnabled() { return saslEnabled; }
    public void setSASLEnabled(Boolean saslEnabled) { this.saslEnabled = saslEnabled; }
}
