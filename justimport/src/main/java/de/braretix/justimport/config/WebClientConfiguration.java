/*
 * Registers one WebClient bean, built with the builder's defaults and injectable under the name
 * apiWebClient.
 */
package de.braretix.justimport.config;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Bean fuer den WebClient.
 *
 */
@Configuration
@ParametersAreNonnullByDefault
public class WebClientConfiguration {

  @Bean
  @Nonnull
  public WebClient apiWebClient() {
    // No base URL, default headers or codecs are set here, so callers must give absolute URIs.
    return WebClient.builder().build();
  }

}
