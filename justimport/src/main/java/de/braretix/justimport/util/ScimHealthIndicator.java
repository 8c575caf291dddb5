package de.braretix.justimport.util;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Health indicator for the SCIM connection, whose state is set explicitly
 * via {@link #up()} and the {@code down} methods.
 */
@Component("scim")
public final class ScimHealthIndicator implements HealthIndicator {

    /**
     * volatile so a state set on one thread is seen by health() on others. It reports up until a
     * down method is called.
     */
    private volatile Health _health = Health.up().build();

    /**
     * Created only as a Spring component; no other code can construct it.
     */
    private ScimHealthIndicator() {
    }

    @Override
    public Health health() {
        return _health;
    }

    /**
     * Sets the health to down with given exception.
     *
     * @param ex the exception that took place.
     */
    public void down(Exception ex) {
        down(Map.of(), ex);
    }

    public void down(Map<String, Object> details) {
        down(details, null);
    }

    /**
     * Sets the health to down.
     */
    public void down(Map<String, Object> details, @Nullable Exception ex) {

        Health.Builder builder = Health.down().withDetails(details);
        if (ex != null) {
            builder.withException(ex);
        }

        // Each call replaces the whole state, so details from an earlier down call are not kept.
        _health = builder.build();
    }

    /**
     * Sets the health to up.
     */
    public void up() {
        _health = Health.up().build();
    }

}
