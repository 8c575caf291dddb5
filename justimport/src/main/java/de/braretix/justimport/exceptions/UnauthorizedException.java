/*
 * An unchecked exception that Spring MVC turns into an HTTP 401 response through its
 * ResponseStatus annotation. The no-argument constructor uses the default login-required message.
 */
package de.braretix.justimport.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UnauthorizedException extends RuntimeException {

    public static final String UNAUTHORIZED_DEFAULT_MESSAGE = "You must be logged in to perform this action.";
    private static final long serialVersionUID = 6190192052138972809L;

    public UnauthorizedException(final String message) {
        super(message);
    }

    public UnauthorizedException() {
        this(UNAUTHORIZED_DEFAULT_MESSAGE);
    }
}
