// Stand-in for the Hub client library's license settings DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.LicenseSettings;

public class LicenseSettingsJSON extends SettingJSON implements LicenseSettings {
    private ServiceJSON service;
    private String licenseName;
    private String licenseKey;

    public ServiceJSON getService() { return service; }
    public void setService(ServiceJSON service) { this.service = service; }
    public String getLicenseName() { return licenseName; }
    public void setLicenseName(String licenseName) { this.licenseName = licenseName; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
