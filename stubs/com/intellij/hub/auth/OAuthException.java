// Stand-in for the Hub client library's OAuth error (Hub refused a token request).
package com.intellij.hub.auth;

public class OAuthException extends RuntimeException {
    public OAuthException(String message) {
        super(message);
    }
}
