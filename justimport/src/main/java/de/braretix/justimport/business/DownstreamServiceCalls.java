/*
 * Runs one outbound REST call and makes every failure surface as a DownstreamServiceException
 * tagged with the service name and the operation text. Services pass their logger and a supplier
 * that performs the request, and they get back the non-null result.
 */
package de.braretix.justimport.business;

import de.braretix.justimport.exceptions.DownstreamServiceException;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

public final class DownstreamServiceCalls {

  private DownstreamServiceCalls() {}

  public static <T> T execute(
      final Logger log,
      final String serviceName,
      final String operation,
      final Supplier<@Nullable T> call) {
    try {
      final T result = call.get();
      // A null body counts as a failure, so callers can rely on a non-null return.
      if (result == null) {
        throw new DownstreamServiceException(
            serviceName,
            operation,
            null,
            new IllegalStateException(serviceName + " did not return a result for: " + operation));
      }
      return result;
    } catch (final RestClientResponseException e) {
      log.error(
          "Request to {} failed: {} - status: {} - response body: {}",
          serviceName,
          operation,
          e.getStatusCode(),
          e.getResponseBodyAsString(),
          e);
      throw new DownstreamServiceException(serviceName, operation, e.getStatusCode(), e);
    } catch (final RestClientException e) {
      log.error("Request to {} failed: {} - service could not be reached", serviceName, operation, e);
      throw new DownstreamServiceException(serviceName, operation, null, e);
    }
  }
}
