// Stand-in for the Hub client library's profile email DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.Profile;

public class EmailJSON implements Profile.Email {
    private String email;
    private Boolean verified;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Boolean getVerified() { return verified; }
    public void setVerified(Boolean verified) { this.verified = verified; }
}
