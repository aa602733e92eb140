// Stand-in for the Hub client library's user details DTO (credentials of a user in one auth module).
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "$type", defaultImpl = DetailsJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(value = DetailsJSON.class, name = "userdetails"), @JsonSubTypes.Type(value = CoreuserdetailsJSON.class, name = "coreuserdetails"), @JsonSubTypes.Type(value = LoginuserdetailsJSON.class, name = "loginuserdetails")})
public class DetailsJSON extends IdItemJSON {
    private AuthmoduleJSON authModule;
    private UserJSON user;

    public AuthmoduleJSON getAuthModule() { return authModule; }
    public void setAuthModule(AuthmoduleJSON authModule) { this.authModule = authModule; }
    public UserJSON getUser() { return user; }
    public void setUser(UserJSON user) { this.user = user; }
}
