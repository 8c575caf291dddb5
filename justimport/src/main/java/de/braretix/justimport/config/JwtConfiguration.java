/*
 * Decodes the Base64 JWT key properties once at construction and keeps them in one PublicKeyCache.
 * The generator and the verifier share that cache, so they use the same keys. The verifier also
 * backs the authentication filter bean that WebSecurityConfiguration places in its filter chain.
 */
package de.braretix.justimport.config;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.util.Base64;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 * Creates the {@link JwtGenerator JwtGenerators} that are used to generate the
 * JWTs used during the import.
 */
@Configuration(proxyBeanMethods = false)
public final class JwtConfiguration {

    private final PublicKeyCache _publicKeyCache;

    @Autowired
    public JwtConfiguration(final Environment environment) {
        final Base64.Decoder decoder = Base64.getDecoder();
        // A missing property gives an empty Optional rather than an error. Malformed Base64 makes
        // decode throw IllegalArgumentException, which stops the context from starting.
        final Optional<byte[]> publicKey = Optional.ofNullable(environment.getProperty("just.common.jwt.publicKey"))
                .map(decoder::decode);
        final Optional<byte[]> privateKey = Optional.ofNullable(environment.getProperty("just.common.jwt.privateKey"))
                .map(decoder::decode);
        // The suppliers return the arrays decoded here, so a property change after startup is not
        // seen.
        this._publicKeyCache = new PublicKeyCache(() -> privateKey, () -> publicKey);
    }

    /**
     * Because bean methods are not proxied, the verifier arrives as a container-supplied parameter
     * rather than through a direct call to createJwtVerifier.
     */
    @Bean
    public JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter(final JwtVerifier jwtVerifier) {
        return new JwtAuthenticationProcessingFilter(jwtVerifier);
    }

    @Bean
    @Primary
    public JwtGenerator createJwtGenerator() {
        return JwtGenerators.createEncryptedJwtGenerator(this._publicKeyCache);
    }

    @Bean
    public JwtVerifier createJwtVerifier() {
        return JwtVerifiers.createEncryptedTokenVerifier(this._publicKeyCache);
    }

}
