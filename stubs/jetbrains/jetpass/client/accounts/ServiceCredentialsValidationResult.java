// Stand-in for the Hub client library's answer to a service credentials check.
package jetbrains.jetpass.client.accounts;

public class ServiceCredentialsValidationResult {
    public enum Status {
        OK("Service credentials are valid"),
        SERVICE_CREDENTIALS_UNDEFINED("Service id or secret is not set"),
        EMPTY_URL("Hub URL is empty"),
        MALFORMED_URL("Hub URL is malformed"),
        UNKNOWN_HOST("Hub host is unknown"),
        CANT_CONNECT("Can't connect to Hub"),
        TIMEOUT("Hub did not answer in time"),
        WRONG_URL("The URL does not point to Hub"),
        SERVICE_WRONG_SECRET("Service secret is wrong"),
        SERVICE_NOT_VERIFIED("Service is not trusted by Hub"),
        SERVICE_NOT_REGISTERED("Service is not registered in Hub");

        private final String message;

        Status(String message) { this.message = message; }

        public String getMessage() { return message; }
    }

    private final Status status;
    private final String message;

    public ServiceCredentialsValidationResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() { return status; }
    public String getMessage() { return message; }
}
