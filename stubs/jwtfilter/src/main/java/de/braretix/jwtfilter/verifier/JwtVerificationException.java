// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code).
package de.braretix.jwtfilter.verifier;

public class JwtVerificationException extends Exception {

    public JwtVerificationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public JwtVerificationException(final String message) {
        super(message);
    }
}
