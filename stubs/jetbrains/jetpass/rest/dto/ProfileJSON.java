// Stand-in for the Hub client library's user profile DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.Profile;

public class ProfileJSON implements Profile {
    private EmailJSON email;
    private JabberJSON jabber;
    private LocaleJSON locale;
    private AvatarJSON avatar;

    public EmailJSON getEmail() { return email; }
    public void setEmail(EmailJSON email) { this.email = email; }
    public JabberJSON getJabber() { return jabber; }
    public void setJabber(JabberJSON jabber) { this.jabber = jabber; }
    public LocaleJSON getLocale() { return locale; }
    public void setLocale(LocaleJSON locale) { this.locale = locale; }
    public AvatarJSON getAvatar() { return avatar; }
    public void setAvatar(AvatarJSON avatar) { this.avatar = avatar; }
}
