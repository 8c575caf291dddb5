/*
 * Calls the Toro profile service for one tenant. It covers SCIM user create, replace and delete,
 * plus reading the tenant's SCIM extension-attribute mapping. Each request converts the
 * ValidUserResource to ToroUserParams, and responses are read as ToroProfile or
 * ScimExtensionAttributesData. Every call runs through DownstreamServiceCalls, so a null body or a
 * REST client error becomes a DownstreamServiceException labelled Toro with an operation text.
 * Every URI built here requires a tenant and carries it as the tenantId query parameter.
 */
package de.braretix.justimport.business;

import de.braretix.justimport.business.model.ToroProfile;
import de.braretix.justimport.business.model.ToroUserParams;
import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.controller.ScimExtensionAttributesData;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ToroApiService {

  /**
   * Separator used in operation texts, for example "replace profile p1 in tenant t1".
   */
  public static final String IN_TENANT = " in tenant ";
  private static final Logger LOG = LoggerFactory.getLogger(ToroApiService.class);
  private static final String SERVICE_NAME = "Toro";

  private final RestClient _restClient;
  private final String _toroUrl;

  @Autowired
  public ToroApiService(
      @Value("${just.toro.internal.baseurl}") final String toroUrl,
      final RestClient.Builder restClientBuilder) {
    _toroUrl = toroUrl;
    // The base URL is also stored in _toroUrl because the URI helpers build complete URIs from it.
    _restClient = restClientBuilder.baseUrl(toroUrl).build();
  }

  public ToroProfile createProfile(final ValidUserResource user, final TenantId tenantId) {
    // A create has no profile id yet, so its operation text names the user by user name instead.
    return execute(
        "create profile for user " + user.getUserName() + IN_TENANT + tenantId,
        () ->
            _restClient
                .post()
                .uri(getScimUsersUri(tenantId))
                .body(ToroUserParams.fromUserResource(user))
                .retrieve()
                .body(ToroProfile.class));
  }

  public ToroProfile replaceProfile(
      final ProfileId id, final ValidUserResource user, final TenantId tenantId) {
    return execute(
        "replace profile " + id + IN_TENANT + tenantId,
        () ->
            _restClient
                .put()
                .uri(getScimUsersUri(id, tenantId))
                .body(ToroUserParams.fromUserResource(user))
                .retrieve()
                .body(ToroProfile.class));
  }

  public void deleteProfile(final ProfileId id, final TenantId tenantId) {
    // toBodilessEntity returns a non-null entity, so here execute fails only on REST client
    // errors.
    execute(
        "delete profile " + id + IN_TENANT + tenantId,
        () -> _restClient.delete().uri(getScimUsersUri(id, tenantId)).retrieve().toBodilessEntity());
  }

  public ScimExtensionAttributesData getExtensionAttributes(final TenantId tenantId) {
    // This GET sends no body. A response that deserializes to null is reported as a failure by
    // execute.
    return execute(
        "get extension attributes for tenant " + tenantId,
        () ->
            _restClient
                .get()
                .uri(getExtensionAttributesUri(tenantId))
                .retrieve()
                .body(ScimExtensionAttributesData.class));
  }

  private <T> T execute(final String operation, final Supplier<@Nullable T> call) {
    return DownstreamServiceCalls.execute(LOG, SERVICE_NAME, operation, call);
  }

  private URI getExtensionAttributesUri(final TenantId tenantId) {
    // Builds <toroUrl>/internal/profile/scim/fieldmapping/extension-attributes?tenantId=<tenant>,
    // percent-encoded as UTF-8.
    return UriComponentsBuilder.fromUriString(_toroUrl + "/internal/profile/scim/fieldmapping/extension-attributes")
        .queryParam("tenantId", tenantId.toString())
        .encode(StandardCharsets.UTF_8)
        .build()
        .toUri();
  }

  private URI getScimUsersUri(final TenantId tenantId) {
    return getScimUsersUri(null, tenantId);
  }

  /**
   * Unlike the People helper, tenantId cannot be null here. A null id yields the collection URI;
   * otherwise the id becomes one path segment, giving for example
   * <toroUrl>/internal/profile/scim/users/p1?tenantId=t1.
   */
  private URI getScimUsersUri(final @Nullable ProfileId id, final TenantId tenantId) {
    final UriComponentsBuilder builder =
        UriComponentsBuilder.fromUriString(_toroUrl + "/internal/profile/scim/users");
    if (id != null) {
      builder.pathSegment(id.toString());
    }
    return builder
        .queryParam("tenantId", tenantId.toString())
        .encode(StandardCharsets.UTF_8)
        .build()
        .toUri();
  }
}
