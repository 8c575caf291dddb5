package de.braretix.justimport.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * Contains the configuration properties that can be configured via the spring
 * zookeeper config server.
 */
@RefreshScope
@ConfigurationProperties(prefix = "just.common")
public class ConfigPropertiesFromZookeeper {

    /**
     * Bound from just.common.scim-enabled, or just.common.scimEnabled, and false when unset;
     * RefreshScope rebinds it when the configuration is refreshed.
     */
    private boolean _scimEnabled;

    public boolean isScimEnabled() {
        return _scimEnabled;
    }

    public void setScimEnabled(final boolean scimEnabled) {
        _scimEnabled = scimEnabled;
    }
}
