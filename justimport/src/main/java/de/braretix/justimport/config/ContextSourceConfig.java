/*
 * Builds the LDAP context source used when the property just.import.pooling.enabled is "true" and
 * the "test" profile is not active. It copies Spring Boot's LDAP settings into a plain
 * LdapContextSource and wraps that in a PooledContextSource whose limits come from
 * just.import.pooling.* properties. Being primary, it takes precedence over other ContextSource
 * beans, such as where LDAPImportConfiguration builds its LdapTemplate.
 */
package de.braretix.justimport.config;

import java.util.Collections;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.ldap.autoconfigure.LdapConnectionDetails;
import org.springframework.boot.ldap.autoconfigure.LdapProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.pool2.factory.PoolConfig;
import org.springframework.ldap.pool2.factory.PooledContextSource;
import org.springframework.ldap.pool2.validation.DefaultDirContextValidator;

/**
 * The property must be present and equal to "true". If it is absent, no bean is created, because
 * ConditionalOnProperty does not match a missing property by default.
 */
@Configuration
@ConditionalOnProperty(name = "just.import.pooling.enabled", havingValue = "true")
@Profile("!test")
public class ContextSourceConfig {

    /**
     * Primary makes any injection point for ContextSource receive this pooled instance and not the
     * unpooled one.
     */
    @Primary
    @Bean
    public ContextSource createContextSource(final LdapProperties properties, final LdapConnectionDetails connectionDetails,
            @Value("${just.import.pooling.maxConnections:5}") final int maxConnections,
            @Value("${just.import.pooling.maxWaitMillis:60000}") final int maxWaitMillis,
            @Value("${just.import.pooling.timeBetweenEvictionRunsMillis:30000}") final int timeBetweenEvictionRunsMillis,
            @Value("${just.import.pooling.testsPerEvictionRun:10}") final int testsPerEvictionRun) {
        // The raw source opens the real connections, and the pool borrows its contexts from it.
        final LdapContextSource ldapCtxSource = new LdapContextSource();
        final PropertyMapper propertyMapper = PropertyMapper.get();
        // whenHasText skips null, empty and blank strings, so LdapContextSource keeps its own
        // defaults for unset credentials. The Boolean and collection properties below are checked
        // with nonNull instead.
        propertyMapper.from(properties.getUsername()).whenHasText().to(ldapCtxSource::setUserDn);
        propertyMapper.from(properties.getPassword()).whenHasText().to(ldapCtxSource::setPassword);
        propertyMapper.from(properties.getAnonymousReadOnly()).when(Objects::nonNull)
                .to(ldapCtxSource::setAnonymousReadOnly);
        propertyMapper.from(properties.getBase()).whenHasText().to(ldapCtxSource::setBase);
        propertyMapper.from(connectionDetails.getUrls()).when(Objects::nonNull).to(ldapCtxSource::setUrls);
        // The base environment is handed over as an unmodifiable view of the configured map.
        propertyMapper.from(properties.getBaseEnvironment()).when(Objects::nonNull)
                .to(baseEnvironment -> ldapCtxSource
                        .setBaseEnvironmentProperties(Collections.unmodifiableMap(baseEnvironment)));
        // This object is not a container bean, so its initialisation must be triggered by hand. It
        // must run after every setter above.
        ldapCtxSource.afterPropertiesSet();

        final PoolConfig poolConfig = new PoolConfig();
        // Integer division: the default 5 allows 2 idle contexts, and 1 allows 0.
        poolConfig.setMaxIdlePerKey(maxConnections / 2);
        poolConfig.setMaxTotal(maxConnections);
        // Because blocking is enabled, a borrower waits up to this many milliseconds (default
        // 60000) when all maxTotal contexts are in use, and then fails.
        poolConfig.setMaxWaitMillis(maxWaitMillis);
        // Idle checks and borrow checks both use the validator set below. An eviction run occurs
        // every timeBetweenEvictionRunsMillis (default 30000) and tests up to testsPerEvictionRun
        // (default 10) idle contexts.
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        poolConfig.setNumTestsPerEvictionRun(testsPerEvictionRun);
        final PooledContextSource ldapCtxSourcePooled = new PooledContextSource(poolConfig);
        ldapCtxSourcePooled.setDirContextValidator(new DefaultDirContextValidator());
        ldapCtxSourcePooled.setContextSource(ldapCtxSource);
        return ldapCtxSourcePooled;
    }
}
