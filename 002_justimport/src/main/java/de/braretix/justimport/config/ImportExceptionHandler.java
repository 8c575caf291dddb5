/*
 * Turns exceptions thrown by request handlers into HTTP responses. Unreadable payloads and
 * IllegalArgumentException become a 400 whose body is the message text. Any other RuntimeException
 * goes through handle, which builds an ErrorModel with a fresh UUID, logs the exception at the
 * chosen LogLevel tagged with that UUID, and answers with the status tied to the error code.
 * Spring prefers the handler declared for the most specific exception type, so the catch-all only
 * sees what the other two do not match.
 */
package de.braretix.justimport.config;

import com.google.common.collect.ImmutableMap;

import de.braretix.justimport.controller.ErrorCode;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Configuration
@ControllerAdvice
public class ImportExceptionHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ImportExceptionHandler.class);

  /**
   * The UUID written to the log is the same one serialized in the response body, so a
   * client-reported error can be matched to its log entry.
   */
  private ResponseEntity<ErrorModel> handle(final ErrorCode errorCode, final LogLevel logLevel,
      final RuntimeException e) {

    ErrorModel error = new ErrorModel(errorCode, ImmutableMap.of());
    logLevel.log(e, error.getUuid());
    return new ResponseEntity<>(error, error.getErrorCode().getHttpStatus());
  }

  /**
   * Answers a request whose payload could not be read with a bad request.
   */
  @ExceptionHandler(HttpMessageNotReadableException.class)
  public ResponseEntity<String> handleHttpMessageNotReadable(
      final HttpMessageNotReadableException exception) {
    // getMostSpecificCause yields the root cause, or the exception itself when it has none, so the
    // client sees the underlying parse error rather than the wrapper's message.
    final String message = exception.getMostSpecificCause().getMessage();
    LOG.warn("Bad request: {}", message);
    return new ResponseEntity<>(message, HttpStatus.BAD_REQUEST);

  }

  /**
   * Answers an IllegalArgumentException with a bad request.
   */
  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<String> handleIllegalArgumentException(final IllegalArgumentException e) {
    LOG.error(e.getMessage(), e);
    return ResponseEntity.badRequest().body(e.getMessage());
  }

  /**
   * With no value given, the handled type is taken from the parameter, so this covers every
   * RuntimeException not claimed by a more specific handler.
   */
  @ExceptionHandler
  public ResponseEntity<ErrorModel> handleRuntimeException(final RuntimeException e) {
    return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
  }

  /**
   * Each constant routes to the matching SLF4J level; the UUID fills the placeholder, and the
   * trailing throwable is logged with its stack trace.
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

    abstract void log(Throwable e, UUID uuid);
  }

  /**
   * Response body for the catch-all handler; its getters are what gets serialized.
   */
  static class ErrorModel {
    private final ErrorCode _errorCode;
    private final ImmutableMap<String, Object> _messageParams;
    private final UUID _uuid;

    ErrorModel(final ErrorCode errorCode, final Map<String, ?> messageParams) {
      this._errorCode = errorCode;
      // Each instance gets its own random id, so two failures never share an id.
      this._uuid = UUID.randomUUID();
      // ImmutableMap.copyOf takes an unmodifiable copy and throws on null keys or values.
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

}
