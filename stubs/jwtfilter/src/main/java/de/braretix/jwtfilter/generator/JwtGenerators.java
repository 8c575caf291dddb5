// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code):
// encrypted JWTs (RSA-OAEP-256, A256GCM) made with the served nimbus-jose-jwt.
package de.braretix.jwtfilter.generator;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

public final class JwtGenerators {

    private JwtGenerators() {
    }

    public static JwtGenerator createEncryptedJwtGenerator(final PublicKeyCache keys) {
        return (claims, validity) -> {
            final Instant now = Instant.now();
            final JWTClaimsSet.Builder claimsSet = new JWTClaimsSet.Builder()
                    .subject("justimport")
                    .issueTime(Date.from(now))
                    .expirationTime(Date.from(now.plus(validity)));
            claims.forEach(claimsSet::claim);
            final EncryptedJWT jwt = new EncryptedJWT(
                    new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), claimsSet.build());
            try {
                jwt.encrypt(new RSAEncrypter(keys.getPublicKey()));
            } catch (final JOSEException e) {
                throw new IllegalStateException("Could not encrypt JWT", e);
            }
            return jwt.serialize();
        };
    }

    /**
     * Prints a token valid for one hour for the tenant id given as argument, encrypted with the base64 public
     * key in the environment variable JUST_COMMON_JWT_PUBLICKEY (the setting just.common.jwt.publicKey).
     */
    public static void main(final String[] args) {
        final Optional<byte[]> publicKey = Optional.ofNullable(System.getenv("JUST_COMMON_JWT_PUBLICKEY"))
                .map(Base64.getDecoder()::decode);
        final JwtGenerator generator = createEncryptedJwtGenerator(new PublicKeyCache(Optional::empty, () -> publicKey));
        System.out.println(generator.generate(Map.of("tenantId", args[0]), Duration.ofHours(1)));
    }
}
