// Stand-in for the Hub client library's license DTO sent with a service.
package jetbrains.jetpass.rest.dto;

public class LicenseJSON {
    private String licenseName;
    private String licenseKey;

    public String getLicenseName() { return licenseName; }
    public void setLicenseName(String licenseName) { this.licenseName = licenseName; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
