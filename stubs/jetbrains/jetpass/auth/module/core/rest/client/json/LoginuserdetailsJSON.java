// Stand-in for the Hub client library's login/password credentials of a user.
package jetbrains.jetpass.auth.module.core.rest.client.json;

import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

public class LoginuserdetailsJSON extends CoreuserdetailsJSON {
    private ServiceJSON originService;
    private String login;
    private EmailJSON email;
    private JabberJSON jabber;
    private ShapasswordJSON password;

    public ServiceJSON getOriginService() { return originService; }
    public void setOriginService(ServiceJSON originService) { this.originService = originService; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public EmailJSON getEmail() { return email; }
    public void setEmail(EmailJSON email) { this.email = email; }
    public JabberJSON getJabber() { return jabber; }
    public void setJabber(JabberJSON jabber) { this.jabber = jabber; }
    public ShapasswordJSON getPassword() { return password; }
    public void setPassword(ShapasswordJSON password) { this.password = password; }
}
