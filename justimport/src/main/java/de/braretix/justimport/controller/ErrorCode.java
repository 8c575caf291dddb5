/*
 * Pairs each error code with the HTTP status to answer with; the single constant UNKNOWN maps to
 * 500.
 */
package de.braretix.justimport.controller;

import org.springframework.http.HttpStatus;

public enum ErrorCode {
    UNKNOWN(HttpStatus.INTERNAL_SERVER_ERROR);
    private final HttpStatus _httpStatus;

    ErrorCode(final HttpStatus httpStatus) {
      _httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
      return _httpStatus;
    }
}
