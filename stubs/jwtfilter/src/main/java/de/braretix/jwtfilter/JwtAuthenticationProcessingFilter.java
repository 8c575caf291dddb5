// Stand-in for the maker's unpublished library de.braretix.jwtfilter (not the original code):
// authenticates a request by the encrypted JWT in its "Authorization: Bearer" header.
package de.braretix.jwtfilter;

import com.nimbusds.jwt.JWTClaimsSet;

import de.braretix.jwtfilter.verifier.JwtVerificationException;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthenticationProcessingFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final JwtVerifier _verifier;
    private RequestMatcher _ignoreMatcher = request -> false;

    public JwtAuthenticationProcessingFilter(final JwtVerifier verifier) {
        _verifier = verifier;
    }

    /** Requests that this matcher matches are passed on without looking at a token. */
    public void applyIgnoreFilterMatcher(final RequestMatcher ignoreMatcher) {
        _ignoreMatcher = ignoreMatcher;
    }

    @Override
    protected boolean shouldNotFilter(final HttpServletRequest request) {
        return _ignoreMatcher.matches(request);
    }

    /** A request without a valid token is answered with 401, as an authentication processing filter does on failure. */
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
            final FilterChain chain) throws ServletException, IOException {
        final String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith(BEARER)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        final String token = header.substring(BEARER.length()).trim();
        final JWTClaimsSet claims;
        try {
            claims = _verifier.verify(token);
        } catch (final JwtVerificationException e) {
            logger.debug("Rejected token: " + e.getMessage());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        final Map<String, Object> customClaims = new HashMap<>(claims.getClaims());
        JWTClaimsSet.getRegisteredNames().forEach(customClaims::remove);
        customClaims.values().removeIf(Objects::isNull);
        SecurityContextHolder.getContext().setAuthentication(
                new JwtAuthenticationToken(token, String.valueOf(claims.getSubject()), customClaims));
        chain.doFilter(request, response);
    }
}
