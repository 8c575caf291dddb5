// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code):
// decrypts with the private key and checks the expiry, using the served nimbus-jose-jwt.
package de.braretix.jwtfilter.verifier;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.text.ParseException;
import java.util.Date;

public final class JwtVerifiers {

    private JwtVerifiers() {
    }

    public static JwtVerifier createEncryptedTokenVerifier(final PublicKeyCache keys) {
        return token -> {
            final JWTClaimsSet claims;
            try {
                final EncryptedJWT jwt = EncryptedJWT.parse(token);
                jwt.decrypt(new RSADecrypter(keys.getPrivateKey()));
                claims = jwt.getJWTClaimsSet();
            } catch (final ParseException | JOSEException e) {
                throw new JwtVerificationException("Token cannot be decrypted", e);
            }
            final Date expiry = claims.getExpirationTime();
            if (expiry == null || !expiry.after(new Date())) {
                throw new JwtVerificationException("Token has expired");
            }
            return claims;
        };
    }
}
