/*
 * Registers the bean named ldapHealthIndicator. When just.common.importUserGroupsEnabled is false,
 * it always reports UP and never contacts LDAP; otherwise it runs the standard LDAP check.
 */
package de.braretix.justimport.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.ldap.health.LdapHealthIndicator;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ldap.core.LdapOperations;

@Configuration
public class LdapHealthConfig {
	/**
	 * With refresh scope, the bean is rebuilt after a configuration refresh, so a changed flag can
	 * switch between the two indicators.
	 */
	@RefreshScope
	@Bean(name = "ldapHealthIndicator")
	HealthIndicator ldapHealthContributor(
			final LdapOperations ldapOperations,
			@Value("${just.common.importUserGroupsEnabled}") final boolean importUserGroupsEnabled) {
		if (!importUserGroupsEnabled) {
			return () -> Health.up()
					.withDetail("ldap", "Disabled via just.common.importUserGroupsEnabled=false, no check performed")
					.build(); // When import of user groups isn't enabled, we do not check LDAP
		}

		// Only reached when the flag is true; this check goes to the server through the given
		// LdapOperations.
		return new LdapHealthIndicator(ldapOperations);
	}
}
