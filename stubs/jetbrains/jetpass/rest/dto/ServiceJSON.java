// Stand-in for the Hub client library's service DTO.
package jetbrains.jetpass.rest.dto;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import jetbrains.jetpass.api.Service;

public class ServiceJSON extends IdItemJSON implements Service {
    private String key;
    private String name;
    private String secret;
    private Boolean trusted;
    private String homeUrl;
    private String iconUrl;
    private String applicationName;
    private String version;
    private String vendor;
    private Calendar releaseDate;
    private String userUriPattern;
    private String groupUriPattern;
    private Collection<String> redirectUris;
    private Collection<String> baseUrls;
    private Collection<RoleJSON> defaultRoles;
    private List<PermissionJSON> permissions;
    private List<UserGroupJSON> viewers;
    private LicenseJSON licenseSettings;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSecret() { return secret; }
    public void setSecret(String secret) { this.secret = secret; }
    public Boolean isTrusted() { return trusted; }
    public void setTrusted(Boolean trusted) { this.trusted = trusted; }
    public String getHomeUrl() { return homeUrl; }
    public void setHomeUrl(String homeUrl) { this.homeUrl = homeUrl; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getApplicationName() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public Calendar getReleaseDate() { return releaseDate; }
    public void setReleaseDate(Calendar releaseDate) { this.releaseDate = releaseDate; }
    public String getUserUriPattern() { return userUriPattern; }
    public void setUserUriPattern(String userUriPattern) { this.userUriPattern = userUriPattern; }
    public String getGroupUriPattern() { return groupUriPattern; }
    public void setGroupUriPattern(String groupUriPattern) { this.groupUriPattern = groupUriPattern; }
    public Collection<String> getRedirectUris() { return redirectUris; }
    public void setRedirectUris(Collection<String> redirectUris) { this.redirectUris = redirectUris; }
    public Collection<String> getBaseUrls() { return baseUrls; }
    public void setBaseUrls(Collection<String> baseUrls) { this.baseUrls = baseUrls; }
    public Collection<RoleJSON> getDefaultRoles() { return defaultRoles; }
    public void setDefaultRoles(Collection<RoleJSON> defaultRoles) { this.defaultRoles = defaultRoles; }
    public List<PermissionJSON> getPermissions() { return permissions; }
    public void setPermissions(List<PermissionJSON> permissions) { this.permissions = permissions; }
    public List<UserGroupJSON> getViewers() { return viewers; }
    public void setViewers(List<UserGroupJSON> viewers) { this.viewers = viewers; }
    public LicenseJSON getLicenseSettings() { return licenseSettings; }
    public void setLicenseSettings(LicenseJSON licenseSettings) { this.licenseSettings = licenseSettings; }
}
