/*
 * Lets web handler methods declare an AuthorizationContext parameter and builds it from the
 * current security context. supportsParameter claims only parameters of exactly that type.
 * resolveArgument then reads the Authentication held for the current thread, accepts only an
 * authenticated JwtAuthenticationToken, and turns its custom tenantId claim into a TenantId. Every
 * failure path ends in UnauthorizedException, so a handler never receives a context without a
 * parsed tenant.
 */
package de.braretix.justimport.auth;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.exceptions.UnauthorizedException;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AuthorizationContextResolver implements HandlerMethodArgumentResolver {
  private static final Logger LOG = LoggerFactory.getLogger(AuthorizationContextResolver.class);

  @Override
  public boolean supportsParameter(final MethodParameter parameter) {
    // This is an exact class comparison, so a parameter declared as a supertype such as Object is
    // not claimed by this resolver.
    return AuthorizationContext.class.equals(parameter.getParameterType());
  }

  @Override
  public AuthorizationContext resolveArgument(
      final MethodParameter parameter,
      @Nullable final ModelAndViewContainer mavContainer,
      final NativeWebRequest webRequest,
      @Nullable final WebDataBinderFactory binderFactory)
      throws UnauthorizedException {
    final Authentication authentication =
        SecurityContextHolder.getContext().getAuthentication();
    // A missing or unauthenticated Authentication is rejected before its type is checked.
    if (authentication == null || !authentication.isAuthenticated()) {
      throw new UnauthorizedException();
    }
    if (authentication instanceof final JwtAuthenticationToken token) {
      final TenantId tenantId = retrieveTenantId(token);
      return new AuthorizationContext(tenantId);
    } else {
      // Any other authentication type is logged by class name only and then rejected.
      LOG.warn("Authentication of type {} is not supported", authentication.getClass().getName());
      throw new UnauthorizedException();
    }
  }

  private TenantId retrieveTenantId(final JwtAuthenticationToken token) {
    // The claim value may be any object; its toString form is what gets parsed.
    final Object hopefullyATenantId = token.getCustomJwtClaims().get("tenantId");
    if (hopefullyATenantId == null) {
      throw new UnauthorizedException();
    }
    try {
      return TenantId.parse(hopefullyATenantId.toString());
    } catch (IllegalArgumentException e) {
      LOG.warn("Receive an unparsable TenantId {}", hopefullyATenantId);
      throw new UnauthorizedException("An error occurred authorizing the action.");
    }
  }
}
