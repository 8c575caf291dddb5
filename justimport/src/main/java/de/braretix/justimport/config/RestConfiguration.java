package de.braretix.justimport.config;

import org.springframework.boot.restclient.RestClientCustomizer;
import org.springframework.boot.restclient.autoconfigure.RestClientSsl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestClient;

/**
 * Configuration of the REST connector ({@link RestClient}) mainly for SSL
 * customization.
 */
@Configuration
public class RestConfiguration {

    /**
     * Creates a customizer who uses the SSL bundle "just" for the
     * {@linkplain RestClient.Builder RestClient builder}.
     *
     * @param ssl Factory for SSL context (customizer of bundle "just").
     * @return Customizer.
     */
    @Bean
    public RestClientCustomizer sslCustomizer(final RestClientSsl ssl) {
        // Applies to every RestClient.Builder from auto-configuration. Creating such a builder
        // fails if no SSL bundle named "just" is configured.
        return (builder) -> builder.apply(ssl.fromBundle("just"));
    }

}
