package de.braretix.justimport.config;

import com.unboundid.scim2.common.messages.ErrorResponse;

import de.braretix.justimport.controller.ScimController;
import de.braretix.justimport.controller.ScimGroupsController;
import de.braretix.justimport.controller.ScimUsersController;
import de.braretix.justimport.exceptions.DownstreamServiceException;
import de.braretix.justimport.util.Constants.Scim;
import de.braretix.justimport.util.ScimHealthIndicator;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * ControllerAdvice for converting downstream service failures into SCIM error
 * responses.
 *
 * <p>
 * Registered for all SCIM-protocol controllers and ordered before
 * {@link ImportExceptionHandler} to ensure priority over the generic handler.
 * </p>
 *
 * <p>
 * Status mapping:
 * <ul>
 * <li>{@link DownstreamServiceException} with downstream 404 →
 * <b>404</b></li>
 * <li>{@link DownstreamServiceException} with any other status →
 * <b>502</b></li>
 * </ul>
 * </p>
 *
 * <p>
 * For non-404 responses, the exception is reported to the
 * {@link ScimHealthIndicator} so that the SCIM component health transitions to
 * DOWN automatically. The response body never includes the downstream service
 * details; instead, a correlation reference (UUID and timestamp) is provided so
 * that operators can match the response to the corresponding log entry.
 * </p>
 */
@ControllerAdvice(assignableTypes = {ScimController.class, ScimUsersController.class, ScimGroupsController.class})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ScimDownstreamExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ScimDownstreamExceptionHandler.class);

    private final ScimHealthIndicator _scimHealthIndicator;

    @Autowired
    public ScimDownstreamExceptionHandler(final ScimHealthIndicator scimHealthIndicator) {
        this._scimHealthIndicator = scimHealthIndicator;
    }

    // Scoped to the three SCIM controllers. Downstream failures thrown elsewhere are not handled
    // here.
    @ExceptionHandler(DownstreamServiceException.class)
    public ResponseEntity<ErrorResponse> handleDownstreamServiceException(final DownstreamServiceException exception) {
        final HttpStatusCode downstreamStatus = exception.getStatusCode();
        // A missing downstream status is treated like any non-404 and answered with 502.
        final HttpStatus responseStatus = downstreamStatus != null
                && downstreamStatus.value() == HttpStatus.NOT_FOUND.value() ? HttpStatus.NOT_FOUND
                        : HttpStatus.BAD_GATEWAY;

        // Log full details at ERROR level (including the exception chain)
        // but only expose a correlation reference to the client
        final UUID referenceId = UUID.randomUUID();
        // Only the reference ID goes into the log line. The timestamp goes only into the response
        // body, to help narrow the log search.
        final Instant timestamp = Instant.now();
        // Four placeholders and five arguments: SLF4J treats the trailing exception as the
        // throwable and logs its whole cause chain.
        LOG.error("Downstream service {} failed ({}), responding with {}: {}", exception.getServiceName(),
                referenceId, responseStatus, exception.getMessage(), exception);

        // Report to health indicator for non-404 failures
        if (responseStatus != HttpStatus.NOT_FOUND) {
            final Map<String, Object> details = new HashMap<>();
            // The downstream message is the key and the response status is its value. This text
            // reaches the health details, never the client.
            details.put(exception.getMessage(), responseStatus);
            // Reset hint shown to operators in the health details.
            details.put("To reset:", "POST on /internal/import/monitoring/reset/scim");
            this._scimHealthIndicator.down(details, exception);
        }

        // The body holds only the status and the correlation detail. The downstream message and
        // service name are never included.
        final ErrorResponse errorResponse = new ErrorResponse(responseStatus.value());
        errorResponse.setDetail(buildClientDetail(referenceId, timestamp));

        return ResponseEntity //
                .status(responseStatus) //
                .contentType(MediaType.parseMediaType(Scim.MEDIA_TYPE_SCIM_JSON)) //
                .body(errorResponse);
    }

    /**
     * Builds a client-facing detail message that does not reveal internal service
     * topology. Only a correlation reference (UUID and timestamp) is included so
     * that operators can match the response to the corresponding log entry.
     */
    private static String buildClientDetail(final UUID referenceId, final Instant timestamp) {
        return "The request could not be processed. Reference: " + referenceId + " (" + timestamp + ")";
    }
}
