// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code).
package de.braretix.jwtfilter.verifier;

import com.nimbusds.jwt.JWTClaimsSet;

public interface JwtVerifier {

    /** The claims of a token that could be decrypted and has not expired; else a {@link JwtVerificationException}. */
    JWTClaimsSet verify(String token) throws JwtVerificationException;
}
