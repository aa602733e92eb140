// Stand-in for the Hub client library's accounts client: REST calls to one Hub, anonymous or as a service (client-credentials token).
package jetbrains.jetpass.client.accounts;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import jetbrains.jetpass.client.HubJson;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult.Status;
import jetbrains.jetpass.client.hub.HubClient;

public class BaseAccountsClient {
    private final HubClient hubClient;
    private final String serviceId;
    private final String secret;
    private final List<String> scope;
    private volatile AccessToken token;

    public BaseAccountsClient(HubClient hubClient, String serviceId, String secret, List<String> scope) {
        this.hubClient = hubClient;
        this.serviceId = serviceId;
        this.secret = secret;
        this.scope = scope;
    }

    public HubClient getHubClient() { return hubClient; }
    public String getServiceId() { return serviceId; }
    public UserClient getUserClient() { return new UserClient(this); }
    public UserDetailClient getUserDetailClient() { return new UserDetailClient(this, "userdetails"); }
    public UserGroupClient getUserGroupClient() { return new UserGroupClient(this); }
    public ProjectTeamClient getProjectTeamClient() { return new ProjectTeamClient(this); }
    public RoleClient getRoleClient() { return new RoleClient(this); }
    public PermissionClient getPermissionClient() { return new PermissionClient(this); }
    public ServiceClient getServiceClient() { return new ServiceClient(this); }
    public ResourceClient getResourceClient() { return new ResourceClient(this); }
    public ProjectClient getProjectClient() { return new ProjectClient(this); }
    public OrganizationClient getOrganizationClient() { return new OrganizationClient(this); }
    public CertificateClient getCertificateClient() { return new CertificateClient(this); }
    public KeyStoreClient getStoreClient() { return new KeyStoreClient(this); }
    public SettingClient getSettingsClient() { return new SettingClient(this); }
    public AuthModuleClient getAuthModuleClient() { return new AuthModuleClient(this); }
    public EventClient getEventClient() { return new EventClient(this); }

    /** Network problems come back as statuses; a reachable Hub answers the anonymous client SERVICE_CREDENTIALS_UNDEFINED. */
    public ServiceCredentialsValidationResult checkServiceCredentials() {
        String url = hubClient.getBaseUrl();
        if (url == null || url.trim().isEmpty()) return new ServiceCredentialsValidationResult(Status.EMPTY_URL, null);
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) return new ServiceCredentialsValidationResult(Status.MALFORMED_URL, url);
        } catch (Exception e) {
            return new ServiceCredentialsValidationResult(Status.MALFORMED_URL, e.getMessage());
        }
        try {
            Invocation.Builder request = target("credentials/check", null).request(MediaType.APPLICATION_JSON_TYPE);
            if (serviceId != null && secret != null) request.header("Authorization", basic(serviceId, secret));
            Response response = request.get();
            String body = response.readEntity(String.class);
            JsonNode json = response.getStatus() == 200 ? parse(body) : null;
            if (json == null || !json.hasNonNull("status")) return new ServiceCredentialsValidationResult(Status.WRONG_URL, "HTTP " + response.getStatus());
            return new ServiceCredentialsValidationResult(Status.valueOf(json.get("status").asText()), json.path("message").asText(null));
        } catch (ProcessingException | IllegalArgumentException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof UnknownHostException) return new ServiceCredentialsValidationResult(Status.UNKNOWN_HOST, t.getMessage());
                if (t instanceof SocketTimeoutException || t.getClass().getSimpleName().contains("Timeout"))
                    return new ServiceCredentialsValidationResult(Status.TIMEOUT, t.getMessage());
                if (t instanceof ConnectException) return new ServiceCredentialsValidationResult(Status.CANT_CONNECT, t.getMessage());
            }
            return new ServiceCredentialsValidationResult(e instanceof IllegalArgumentException ? Status.MALFORMED_URL : Status.CANT_CONNECT, e.getMessage());
        }
    }

    /** What Hub knows of a bearer token (the whole Authorization header value); null when Hub does not accept it. */
    public AccessToken getTokenInfo(String authorizationHeader) {
        Response response = target("oauth2/tokeninfo", null).request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", authorizationHeader).get();
        if (response.getStatus() != 200) {
            response.close();
            return null;
        }
        return HubJson.convert(response.readEntity(JsonNode.class), AccessToken.class);
    }

    /** One REST call under <baseUrl>/api/rest; HTTP errors throw the JAX-RS exception of their status (entity buffered). */
    public JsonNode call(String method, String path, Map<String, ?> params, Object body) {
        Response response = send(method, path, params, body);
        if (response.getStatus() == 401 && token != null) {
            response.close();
            token = null;
            response = send(method, path, params, body);
        }
        check(response);
        return response.hasEntity() ? response.readEntity(JsonNode.class) : null;
    }

    public <T> T call(String method, String path, Map<String, ?> params, Object body, Class<T> type) {
        return HubJson.convert(call(method, path, params, body), type);
    }

    /** The same call, null for 404 (unknown id). */
    public <T> T callOrNull(String method, String path, Map<String, ?> params, Class<T> type) {
        try {
            return call(method, path, params, null, type);
        } catch (NotFoundException e) {
            return null;
        }
    }

    private Response send(String method, String path, Map<String, ?> params, Object body) {
        Invocation.Builder request = target(path, params).request(MediaType.APPLICATION_JSON_TYPE);
        if (serviceId != null && secret != null) request.header("Authorization", accessToken().getAuthorizationHeader());
        return body == null ? request.method(method) : request.method(method, Entity.json(body));
    }

    private WebTarget target(String path, Map<String, ?> params) {
        WebTarget target = hubClient.getJaxrsClient().target(hubClient.getRestUrl()).path(path);
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getValue() != null) target = target.queryParam(e.getKey(), "{" + e.getKey().replace("$", "") + "}").resolveTemplate(e.getKey().replace("$", ""), e.getValue());
            }
        }
        return target;
    }

    private AccessToken accessToken() {
        AccessToken current = token;
        if (current == null || current.isExpired()) {
            current = hubClient.getOAuthClient().clientFlow().clientId(serviceId).clientSecret(secret).scope(scope).build().getToken();
            token = current;
        }
        return current;
    }

    private static void check(Response response) {
        int status = response.getStatus();
        if (status < 300) return;
        response.bufferEntity();
        throw switch (status) {
            case 400 -> new BadRequestException(response);
            case 401 -> new NotAuthorizedException(response);
            case 403 -> new ForbiddenException(response);
            case 404 -> new NotFoundException(response);
            default -> status < 500 ? new ClientErrorException(response) : status < 600 ? new ServerErrorException(response) : new WebApplicationException(response);
        };
    }

    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonNode parse(String body) {
        try {
            return HubJson.MAPPER.readTree(body);
        } catch (Exception e) {
            return null;
        }
    }
}
