// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code).
package de.braretix.jwtfilter;

import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/** An authenticated token whose custom claims are those of the JWT that are not registered claim names. */
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private final String _token;
    private final String _subject;
    private final Map<String, Object> _customJwtClaims;

    public JwtAuthenticationToken(final String token, final String subject, final Map<String, Object> customJwtClaims) {
        super(List.of());
        _token = token;
        _subject = subject;
        _customJwtClaims = Map.copyOf(customJwtClaims);
        setAuthenticated(true);
    }

    public Map<String, Object> getCustomJwtClaims() {
        return _customJwtClaims;
    }

    @Override
    public Object getCredentials() {
        return _token;
    }

    @Override
    public Object getPrincipal() {
        return _subject;
    }
}
