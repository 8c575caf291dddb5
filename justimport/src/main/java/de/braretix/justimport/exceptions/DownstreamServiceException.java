package de.braretix.justimport.exceptions;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpStatusCode;

/**
 * Raised when an outbound call to a downstream service fails without a
 * response or returns a non-success HTTP status.
 * <p>
 * {@code getMessage()} carries only the service, operation and HTTP status.
 * </p>
 */
public class DownstreamServiceException extends RuntimeException {

    private final String _serviceName;
    private final String _operation;
    private final @Nullable HttpStatusCode _statusCode;

    /**
     * A null status means no response came back, and the message says the service could not be
     * reached.
     */
    public DownstreamServiceException(final String serviceName, final String operation, final @Nullable HttpStatusCode statusCode, final Throwable cause) {
        super(buildMessage(serviceName, operation, statusCode), cause);
        this._serviceName = serviceName;
        this._operation = operation;
        this._statusCode = statusCode;
    }

    /**
     * The cause is left out of the message, e.g. ("scim", "list groups", null) gives "Request to
     * scim failed: list groups - service could not be reached".
     */
    private static String buildMessage(final String serviceName, final String operation, final @Nullable HttpStatusCode statusCode) {
        return statusCode != null
            ? String.format("Request to %s failed: %s - downstream responded with status %s", serviceName, operation, statusCode)
            : String.format("Request to %s failed: %s - service could not be reached", serviceName, operation);
    }

    public String getServiceName() {
        return _serviceName;
    }

    public String getOperation() {
        return _operation;
    }

    public @Nullable HttpStatusCode getStatusCode() {
        return _statusCode;
    }
}
