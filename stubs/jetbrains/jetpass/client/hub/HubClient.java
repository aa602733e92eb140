// Stand-in for the Hub client library's entry point: one Hub base URL, calls made with a JAX-RS client of the given builder.
package jetbrains.jetpass.client.hub;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import com.fasterxml.jackson.databind.ObjectMapper;
import jetbrains.jetpass.api.APIVersion;
import jetbrains.jetpass.client.HubJson;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import org.glassfish.jersey.jackson.JacksonFeature;

public class HubClient {
    private final String baseUrl;
    private final Client client;
    private final BaseAccountsClient anonymous;
    private final OAuth2Client oauthClient;

    private HubClient(String baseUrl, Client client) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.anonymous = new BaseAccountsClient(this, null, null, null);
        this.oauthClient = new OAuth2Client(this);
    }

    public static HubClientBuilder builder(ClientBuilder clientBuilder) { return new HubClientBuilder(clientBuilder); }

    public String getBaseUrl() { return baseUrl; }
    public String getRestUrl() { return baseUrl.replaceAll("/+$", "") + "/api/rest"; }
    public Client getJaxrsClient() { return client; }
    public OAuth2Client getOAuthClient() { return oauthClient; }

    /** The anonymous client: no credentials. */
    public BaseAccountsClient getAccountsClient() { return anonymous; }

    /** A client authenticated as the service (client-credentials token, renewed when it expires). */
    public BaseAccountsClient getAccountsClient(String serviceId, String secret, String... services) {
        return new BaseAccountsClient(this, serviceId, secret, serviceId == null ? null : Arrays.asList(services));
    }

    public static class HubClientBuilder {
        private final ClientBuilder clientBuilder;
        private int readTimeout;
        private int connectTimeout;
        private APIVersion apiVersion = APIVersion.NEW_TEAMS;

        HubClientBuilder(ClientBuilder clientBuilder) { this.clientBuilder = clientBuilder; }

        public HubClientBuilder readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public HubClientBuilder connectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public HubClientBuilder apiVersion(APIVersion version) {
            apiVersion = version;
            return this;
        }

        /** May be called again (with another URL): each call builds a new JAX-RS client from the same builder. */
        public synchronized HubClient build(String baseUrl) {
            if (readTimeout > 0) clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            if (connectTimeout > 0) clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            Client client = clientBuilder.build().register(JacksonFeature.class).register(new MapperResolver());
            return new HubClient(baseUrl, client);
        }
    }

    private static class MapperResolver implements ContextResolver<ObjectMapper> {
        @Override
        public ObjectMapper getContext(Class<?> type) { return HubJson.MAPPER; }
    }
}
