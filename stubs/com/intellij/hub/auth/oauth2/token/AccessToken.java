// Stand-in for the Hub client library's OAuth2 access token: the bearer string, its user (null for a service token) and client.
package com.intellij.hub.auth.oauth2.token;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AccessToken {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("expires_in")
    private long expiresIn;
    private String user;
    private String client;
    private List<String> scope;
    private transient long obtainedAt = System.currentTimeMillis();

    public String getAccessToken() { return accessToken; }
    public String getTokenType() { return tokenType; }
    public long getExpiresIn() { return expiresIn; }
    public String getUser() { return user; }
    public String getClient() { return client; }
    public List<String> getScope() { return scope; }

    /** Expired, or less than ten seconds left. */
    public boolean isExpired() { return System.currentTimeMillis() > obtainedAt + expiresIn * 1000 - 10_000; }

    public String getAuthorizationHeader() { return "Bearer " + accessToken; }
}
