// Stand-in for the Hub client library's public settings DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.PublicSettings;

public class PublicSettingsJSON extends SettingJSON implements PublicSettings {
    private String companyLogo;
    private Boolean hubMottoHidden;
    private LocaleJSON locale;
    private Boolean emailVerificationRequired;

    public String getCompanyLogo() { return companyLogo; }
    public void setCompanyLogo(String companyLogo) { this.companyLogo = companyLogo; }
    public Boolean isHubMottoHidden() { return hubMottoHidden; }
    public void setHubMottoHidden(Boolean hubMottoHidden) { this.hubMottoHidden = hubMottoHidden; }
    public LocaleJSON getLocale() { return locale; }
    public void setLocale(LocaleJSON locale) { this.locale = locale; }
    public boolean isEmailVerificationRequired() { return Boolean.TRUE.equals(emailVerificationRequired); }
    public void setEmailVerificationRequired(boolean emailVerificationRequired) { this.emailVerificationRequired = emailVerificationRequired; }
}
