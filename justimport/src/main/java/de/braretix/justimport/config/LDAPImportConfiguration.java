/*
 * Enables Spring Data LDAP repositories and exposes an LdapTemplate over the primary
 * ContextSource, which is the pooled one when pooling is enabled.
 */
package de.braretix.justimport.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.ldap.repository.config.EnableLdapRepositories;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;

@Configuration
@EnableLdapRepositories
public class LDAPImportConfiguration {

    @Bean
    LdapTemplate ldapTemplate(final ContextSource contextSource) {
        final LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
        // A PartialResultException is suppressed, so a search returns the entries it has already
        // collected instead of failing.
        ldapTemplate.setIgnorePartialResultException(true);
        return ldapTemplate;
    }
}
