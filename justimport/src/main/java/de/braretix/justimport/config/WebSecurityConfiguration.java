/*
 * Builds the service's security filter chain. The chain is stateless and has CSRF protection
 * turned off. Paths under /internal/ are open to anyone, and every other request needs full
 * authentication, which is established by the JWT filter added after the pre-authentication filter
 * position. The same internal pattern is set as the filter's ignore matcher, so internal requests
 * skip JWT processing as well as authorization.
 */
package de.braretix.justimport.config;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * Configures web security in the import service.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration {

    /**
     * Shared by the ignore matcher and the permitAll rule, so both always cover the same paths.
     */
    private static final String INTERNAL_API = "/internal/**";
    private final JwtAuthenticationProcessingFilter _jwtAuthenticationProcessingFilter;

    @Autowired
    public WebSecurityConfiguration(
            final JwtAuthenticationProcessingFilter jwtAuthenticationProcessingFilter) {
        this._jwtAuthenticationProcessingFilter = jwtAuthenticationProcessingFilter;
    }

    /**
     * The ignore matcher is set on the shared filter bean before the filter is added to the chain.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(final HttpSecurity http) throws Exception {

        // exclude internal endpoints from the JWT-authentication-filter step
        this._jwtAuthenticationProcessingFilter.applyIgnoreFilterMatcher(
                PathPatternRequestMatcher.withDefaults().matcher(INTERNAL_API));

        // STATELESS means no HTTP session is created or used for authentication, so each request
        // must carry its own token. The anonymous filter gives requests without credentials an
        // anonymous token. permitAll accepts that token, while fullyAuthenticated rejects both
        // anonymous and remember-me authentication.
        return http //
                .sessionManagement(sessionManagementConfigurer -> sessionManagementConfigurer
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)) //
                .csrf(AbstractHttpConfigurer::disable) //
                .exceptionHandling(Customizer.withDefaults()) //
                .anonymous(Customizer.withDefaults()) //
                .headers(httpSecurityHeadersConfigurer -> httpSecurityHeadersConfigurer
                        .cacheControl(Customizer.withDefaults())) //
                .authorizeHttpRequests(authManager -> authManager //
                        .requestMatchers(INTERNAL_API) //
                        .permitAll() //
                        .anyRequest() //
                        .fullyAuthenticated()) //
                .addFilterAfter(this._jwtAuthenticationProcessingFilter,
                        AbstractPreAuthenticatedProcessingFilter.class) //
                .build();
    }
}
