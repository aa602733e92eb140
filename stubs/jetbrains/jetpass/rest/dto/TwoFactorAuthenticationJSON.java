// Stand-in for the Hub client library's two-factor authentication DTO.
package jetbrains.jetpass.rest.dto;

public class TwoFactorAuthenticationJSON {
    private Boolean enabled;

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
