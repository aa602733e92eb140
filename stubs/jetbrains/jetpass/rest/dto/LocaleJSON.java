// Stand-in for the Hub client library's locale DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.Profile;

public class LocaleJSON implements Profile.Locale {
    private String name;
    private String region;
    private String language;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
}
