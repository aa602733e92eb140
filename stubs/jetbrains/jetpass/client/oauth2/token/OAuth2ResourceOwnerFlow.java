// Stand-in for the Hub client library's password grant: reading the token asks Hub for it (once).
package jetbrains.jetpass.client.oauth2.token;

import java.util.function.Supplier;

import com.intellij.hub.auth.oauth2.token.AccessToken;

public class OAuth2ResourceOwnerFlow {
    private final Supplier<AccessToken> request;
    private AccessToken token;

    public OAuth2ResourceOwnerFlow(Supplier<AccessToken> request) { this.request = request; }

    /** Throws OAuthException ("Invalid resource owner credentials") when Hub refuses the login. */
    public synchronized AccessToken getToken() {
        if (token == null || token.isExpired()) token = request.get();
        return token;
    }
}
