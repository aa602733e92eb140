// Stand-in for the Hub client library's OAuth2 client: token requests to <baseUrl>/api/rest/oauth2/token.
package jetbrains.jetpass.client.oauth2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import jetbrains.jetpass.client.HubJson;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.oauth2.token.OAuth2ClientFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow;

public class OAuth2Client {
    private final HubClient hubClient;

    public OAuth2Client(HubClient hubClient) { this.hubClient = hubClient; }

    public ResourceOwnerFlowBuilder resourceOwnerFlow() { return new ResourceOwnerFlowBuilder(); }
    public ClientFlowBuilder clientFlow() { return new ClientFlowBuilder(); }

    /** Posts the grant; Hub's refusal throws OAuthException with Hub's error description. */
    public AccessToken requestToken(String clientId, String clientSecret, Form form) {
        Invocation.Builder request = hubClient.getJaxrsClient().target(hubClient.getRestUrl()).path("oauth2/token").request(MediaType.APPLICATION_JSON_TYPE);
        if (clientId != null) request.header("Authorization", BaseAccountsClient.basic(clientId, clientSecret == null ? "" : clientSecret));
        Response response = request.post(Entity.form(form));
        JsonNode json = response.readEntity(JsonNode.class);
        if (response.getStatus() != 200) throw new OAuthException(json.path("error_description").asText("HTTP " + response.getStatus()));
        return HubJson.convert(json, AccessToken.class);
    }

    public abstract class FlowBuilder<B extends FlowBuilder<B>> {
        protected String clientId;
        protected String clientSecret;
        protected final List<String> scope = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public B clientId(String id) {
            clientId = id;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B clientSecret(String secret) {
            clientSecret = secret;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B addScope(String s) {
            if (s != null) scope.add(s);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B scope(Collection<String> scopes) {
            if (scopes != null) scopes.forEach(this::addScope);
            return (B) this;
        }

        protected Form form(String grantType) {
            Form form = new Form().param("grant_type", grantType);
            if (!scope.isEmpty()) form.param("scope", String.join(" ", scope));
            return form;
        }
    }

    public class ResourceOwnerFlowBuilder extends FlowBuilder<ResourceOwnerFlowBuilder> {
        private String username;
        private String password;

        public ResourceOwnerFlowBuilder username(String login) {
            username = login;
            return this;
        }

        public ResourceOwnerFlowBuilder password(String password) {
            this.password = password;
            return this;
        }

        public OAuth2ResourceOwnerFlow build() {
            Form form = form("password").param("username", username).param("password", password);
            return new OAuth2ResourceOwnerFlow(() -> requestToken(clientId, clientSecret, form));
        }
    }

    public class ClientFlowBuilder extends FlowBuilder<ClientFlowBuilder> {
        public OAuth2ClientFlow build() {
            Form form = form("client_credentials");
            return new OAuth2ClientFlow(() -> requestToken(clientId, clientSecret, form));
        }
    }
}
