/*
 * Starts the import service as a Spring Boot application, turns on JPA auditing and registers four
 * configuration-property classes so Spring binds them and makes them available for injection.
 */
package de.braretix.justimport;

import de.braretix.justimport.business.JustImportConfigProperties;
import de.braretix.justimport.business.ProfileImportConfigProperties;
import de.braretix.justimport.business.UserGroupImportConfigProperties;
import de.braretix.justimport.config.ConfigPropertiesFromZookeeper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Two auto-configurations are left out: the default in-memory user-details setup and the composite
 * meter registry.
 */
@SpringBootApplication(
    exclude = {
      UserDetailsServiceAutoConfiguration.class,
      CompositeMeterRegistryAutoConfiguration.class
    })
@EnableJpaAuditing
@EnableConfigurationProperties({
  UserGroupImportConfigProperties.class,
  ProfileImportConfigProperties.class,
  JustImportConfigProperties.class,
  ConfigPropertiesFromZookeeper.class
})
public class JustImportApplication {
  public static void main(final String[] args) {
    SpringApplication.run(JustImportApplication.class, args);
  }
}
