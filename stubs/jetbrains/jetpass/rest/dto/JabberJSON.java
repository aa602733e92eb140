// Stand-in for the Hub client library's profile Jabber DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.Profile;

public class JabberJSON implements Profile.Jabber {
    private String jabber;

    public String getJabber() { return jabber; }
    public void setJabber(String jabber) { this.jabber = jabber; }
}
