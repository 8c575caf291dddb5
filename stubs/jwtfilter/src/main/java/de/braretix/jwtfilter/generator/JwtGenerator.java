// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code).
package de.braretix.jwtfilter.generator;

import java.time.Duration;
import java.util.Map;

public interface JwtGenerator {

    /** An encrypted JWT that carries the given claims and expires after the given time. */
    String generate(Map<String, Object> claims, Duration validity);
}
