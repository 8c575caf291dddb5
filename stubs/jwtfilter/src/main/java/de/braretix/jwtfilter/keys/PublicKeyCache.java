// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code):
// holds the RSA key pair that encrypts (public key, X.509 DER) and decrypts (private key, PKCS#8 DER) the tokens.
package de.braretix.jwtfilter.keys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;
import java.util.function.Supplier;

public class PublicKeyCache {

    private final Supplier<Optional<byte[]>> _privateKey;
    private final Supplier<Optional<byte[]>> _publicKey;

    public PublicKeyCache(final Supplier<Optional<byte[]>> privateKey, final Supplier<Optional<byte[]>> publicKey) {
        _privateKey = privateKey;
        _publicKey = publicKey;
    }

    public RSAPublicKey getPublicKey() {
        final byte[] encoded = _publicKey.get().orElseThrow(() -> new IllegalStateException("No public key configured"));
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Invalid public key", e);
        }
    }

    public RSAPrivateKey getPrivateKey() {
        final byte[] encoded = _privateKey.get().orElseThrow(() -> new IllegalStateException("No private key configured"));
        try {
            return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Invalid private key", e);
        }
    }
}
