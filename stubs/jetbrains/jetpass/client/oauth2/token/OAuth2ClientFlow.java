// Stand-in for the Hub client library's client-credentials grant: reading the token asks Hub for it (once).
package jetbrains.jetpass.client.oauth2.token;

import java.util.function.Supplier;

import com.intellij.hub.auth.oauth2.token.AccessToken;

public class OAuth2ClientFlow {
    private final Supplier<AccessToken> request;
    private AccessToken token;

    public OAuth2ClientFlow(Supplier<AccessToken> request) { this.request = request; }

    public synchronized AccessToken getToken() {
        if (token == null || token.isExpired()) token = request.get();
        return token;
    }
}
