/*
 * Turns controller exceptions into HTTP responses. SCIM exceptions keep their SCIM status and
 * error body, and every one except not-found marks the SCIM health indicator down. Unreadable
 * request bodies and IllegalArgumentException become 400 with the message, and
 * UnauthorizedException becomes 401. Any other RuntimeException is answered with an ErrorModel
 * carrying a fresh UUID, and the same UUID is logged with the stack trace so a response can be
 * matched to its log line. Spring chooses the handler with the closest exception type, so the
 * catch-all applies only when no narrower handler matches.
 */
package de.braretix.justimport.config;

import com.google.common.collect.ImmutableMap;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import de.braretix.justimport.controller.ErrorCode;
import de.braretix.justimport.exceptions.UnauthorizedException;
import de.braretix.justimport.util.Constants.Scim;
import de.braretix.justimport.util.ScimHealthIndicator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * ControllerAdvice for processing generic unhandled exceptions.
 */
@Configuration
@ControllerAdvice
public class ImportExceptionHandler {
    /**
     * Also used by the LogLevel constants, which log through this class's logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ImportExceptionHandler.class);

    private final ScimHealthIndicator _scimHealthIndicator;

    @Autowired
    public ImportExceptionHandler(final ScimHealthIndicator scimHealthIndicator) {
        _scimHealthIndicator = scimHealthIndicator;
    }

    /**
     * Used for the catch-all case. It creates an ErrorModel with no message parameters, logs the
     * exception under the model's UUID at the given level, and takes the HTTP status from the
     * error code.
     */
    private ResponseEntity<ErrorModel> handle(final ErrorCode errorCode, final LogLevel logLevel,
            final RuntimeException e) {
        final ErrorModel error = new ErrorModel(errorCode, ImmutableMap.of());
        logLevel.log(e, error.getUuid());
        return new ResponseEntity<>(error, error.getErrorCode().getHttpStatus());
    }

    @ExceptionHandler(ScimException.class)
    public ResponseEntity<ErrorResponse> handleScimException(final ScimException exception) {
        final String message = exception.getMessage();
        // The SCIM error's integer status becomes the response status, so a 409 from the SCIM
        // layer is returned as 409.
        final HttpStatusCode statusCode = HttpStatusCode.valueOf(exception.getScimError().getStatus());
        // A not-found result leaves health untouched. Other statuses set the indicator down until
        // it is reset through the endpoint named in the details.
        if (!(exception instanceof ResourceNotFoundException)) {
            final Map<String, Object> details = new HashMap<>();
            details.put(message, statusCode);
            details.put("To reset:", "POST on /internal/import/monitoring/reset/scim");
            _scimHealthIndicator.down(details, exception);
        }
        return ResponseEntity //
                .status(statusCode) //
                .contentType(MediaType.parseMediaType(Scim.MEDIA_TYPE_SCIM_JSON)) //
                .body(exception.getScimError());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<String> handleHttpMessageNotReadable(final HttpMessageNotReadableException exception) {
        // The most specific cause gives the parser's own message, not the wrapper text.
        final String message = exception.getMostSpecificCause().getMessage();
        LOG.warn("Bad request: {}", message);
        return new ResponseEntity<>(message, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<String> handleIllegalArgumentException(final IllegalArgumentException e) {
        // The message is both logged with its stack trace and returned as the response body.
        LOG.error(e.getMessage(), e);
        return ResponseEntity.badRequest().body(e.getMessage());
    }

    @ExceptionHandler(UnauthorizedException.class)
    public ResponseEntity<String> handleUnauthorizedException(final UnauthorizedException e) {
        return new ResponseEntity<>(e.getMessage(), HttpStatus.UNAUTHORIZED);
    }

    /**
     * With no type in the annotation, Spring takes the parameter type, RuntimeException. Checked
     * exceptions are not covered here.
     */
    @ExceptionHandler
    public ResponseEntity<ErrorModel> handleRuntimeException(final RuntimeException e) {
        return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
    }

    /**
     * Helper class for containing the error details.
     */
    static class ErrorModel {
        /**
         * Jackson serialises the getters below as errorCode, messageParams and uuid.
         */
        private final ErrorCode _errorCode;
        private final ImmutableMap<String, Object> _messageParams;
        private final UUID _uuid;

        ErrorModel(final ErrorCode errorCode, final Map<String, ?> messageParams) {
            this._errorCode = errorCode;
            this._uuid = UUID.randomUUID();
            // ImmutableMap.copyOf takes a snapshot of the map and throws on null keys or values.
            this._messageParams = ImmutableMap.copyOf(messageParams);
        }

        public ErrorCode getErrorCode() {
            return this._errorCode;
        }

        public ImmutableMap<String, Object> getMessageParams() {
            return this._messageParams;
        }

        public UUID getUuid() {
            return this._uuid;
        }

    }

    /**
     * Each constant sends the exception to the matching SLF4J level. The UUID fills the single
     * placeholder, and the trailing Throwable is logged as a stack trace.
     */
    private enum LogLevel {

        DEBUG {
            @Override
            public void log(final Throwable e, final UUID uuid) {
                LOG.debug(LOG_MESSAGE, uuid, e);
            }
        },
        INFO {
            @Override
            public void log(final Throwable e, final UUID uuid) {
                LOG.info(LOG_MESSAGE, uuid, e);
            }
        },
        WARN {
            @Override
            public void log(final Throwable e, final UUID uuid) {
                LOG.warn(LOG_MESSAGE, uuid, e);
            }
        },
        ERROR {
            @Override
            public void log(final Throwable e, final UUID uuid) {
                LOG.error(LOG_MESSAGE, uuid, e);
            }
        };

        private static final String LOG_MESSAGE = "REST-API call throws exception ({})";

        abstract void log(final Throwable e, final UUID uuid);
    }

}
