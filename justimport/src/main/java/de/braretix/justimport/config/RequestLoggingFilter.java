/*
 * Registered by Spring as a component, this filter hands the base filter's before-request and
 * after-request messages to one named logger at debug level, and only while that logger has debug
 * enabled.
 */
package de.braretix.justimport.config;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * Loggt die HTTP Requests im Debug Modus, sofern explizit der Logger "ONLY_USE_FOR_DEBUGGING_HttpExchangeLog"
 * auf Debug gestellt wird.
 *
 */
@Component
@ParametersAreNonnullByDefault
public class RequestLoggingFilter extends AbstractRequestLoggingFilter {

  /**
   * The logger is looked up by name rather than by class, so this output is switched on only by
   * setting that logger's level.
   */
  private static final Logger LOG = LoggerFactory.getLogger("ONLY_USE_FOR_DEBUGGING_HttpExchangeLog");

  @Override
  protected boolean shouldLog(final HttpServletRequest request) {
    // When this returns false, the base filter skips writing both messages for that request.
    return LOG.isDebugEnabled();
  }

  @Override
  protected void beforeRequest(final HttpServletRequest request, final String message) {
    LOG.debug(message);
  }

  @Override
  protected void afterRequest(final HttpServletRequest request, final String message) {
    LOG.debug(message);
  }

}
