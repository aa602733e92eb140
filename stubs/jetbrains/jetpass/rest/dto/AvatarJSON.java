// Stand-in for the Hub client library's profile avatar DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.Profile;

public class AvatarJSON implements Profile.Avatar {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
