// Stand-in for the Hub client library's WebAuthn device DTO.
package jetbrains.jetpass.rest.dto;

public class WebauthnDeviceJSON {
    private Boolean enabled;

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
