// Stand-in for the Hub client library's credentials of the built-in auth module.
package jetbrains.jetpass.auth.module.core.rest.client.json;

import jetbrains.jetpass.rest.dto.DetailsJSON;

public class CoreuserdetailsJSON extends DetailsJSON {
    private Boolean passwordChangeRequired;

    public Boolean getPasswordChangeRequired() { return passwordChangeRequired; }
    public void setPasswordChangeRequired(Boolean passwordChangeRequired) { this.passwordChangeRequired = passwordChangeRequired; }
}
