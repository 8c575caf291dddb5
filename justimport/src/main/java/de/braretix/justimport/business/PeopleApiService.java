/*
 * Sends SCIM group create, replace and delete requests to the People service for one tenant. Each
 * public method builds a full URI from the configured base URL and sends a PeopleGroupParams body
 * where one is needed. Each routes its call through DownstreamServiceCalls, which turns a null
 * body or a REST client error into a DownstreamServiceException. That exception is labelled People
 * together with an operation text such as "create group <id> in tenant <tenant>".
 */
package de.braretix.justimport.business;

import de.braretix.justimport.business.model.PeopleGroup;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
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
public class PeopleApiService {
  public static final String IN_TENANT = " in tenant ";
  private static final Logger LOG = LoggerFactory.getLogger(PeopleApiService.class);
  private static final String SERVICE_NAME = "People";

  private final RestClient _restClient;
  private final String _peopleUrl;

  @Autowired
  public PeopleApiService(
      @Value("${just.people.internal.apiurl}") final String peopleUrl,
      final RestClient.Builder restClientBuilder) {
    _peopleUrl = peopleUrl;
    // The base URL is kept separately in _peopleUrl because getScimGroupsUri builds complete URIs
    // from it.
    _restClient = restClientBuilder.baseUrl(peopleUrl).build();
  }

  public PeopleGroup createGroup(
      final UserGroupId id,
      final String name,
      final Set<ProfileId> members,
      final TenantId tenantId) {
    // Create posts to the collection URI. Replace puts to the per-id URI. Both send the group id
    // inside the body as well.
    return execute(
        "create group " + id + IN_TENANT + tenantId,
        () ->
            _restClient
                .post()
                .uri(getScimGroupsUri(tenantId))
                .body(new PeopleGroupParams(id, name, members))
                .retrieve()
                .body(PeopleGroup.class));
  }

  public PeopleGroup replaceGroup(
      final UserGroupId id,
      final String name,
      final Set<ProfileId> members,
      final TenantId tenantId) {
    return execute(
        "replace group " + id + IN_TENANT + tenantId,
        () ->
            _restClient
                .put()
                .uri(getScimGroupsUri(id, tenantId))
                .body(new PeopleGroupParams(id, name, members))
                .retrieve()
                .body(PeopleGroup.class));
  }

  /**
   * toBodilessEntity returns a non-null entity, so here execute fails only on REST client errors.
   */
  public void deleteGroup(final UserGroupId id, final TenantId tenantId) {
    execute(
        "delete group " + id + IN_TENANT + tenantId,
        () -> _restClient.delete().uri(getScimGroupsUri(id, tenantId)).retrieve().toBodilessEntity());
  }

  private <T> T execute(final String operation, final Supplier<@Nullable T> call) {
    return DownstreamServiceCalls.execute(LOG, SERVICE_NAME, operation, call);
  }

  private URI getScimGroupsUri(final TenantId tenantId) {
    return getScimGroupsUri(null, tenantId);
  }

  /**
   * Builds <peopleUrl>/scim/groups, appends the id as a path segment when one is given, and adds
   * the tenant as a query parameter. For an id whose string is g1 and a tenant whose string is t1,
   * the result is <peopleUrl>/scim/groups/g1?tenantId=t1.
   */
  private URI getScimGroupsUri(final @Nullable UserGroupId id, final @Nullable TenantId tenantId) {
    final UriComponentsBuilder builder =
        UriComponentsBuilder.fromUriString(_peopleUrl + "/scim/groups");
    if (id != null) {
      builder.pathSegment(id.toString());
    }
    if (tenantId != null) {
      builder.queryParam("tenantId", tenantId.toString());
    }
    // UTF-8 encoding is applied at build time, so characters from the id or tenant strings that
    // are not allowed in a URI end up percent-encoded.
    return builder.encode(StandardCharsets.UTF_8).build().toUri();
  }

  /**
   * Request body for create and replace, pairing the group id and name with the member profile
   * ids.
   */
  private record PeopleGroupParams(
      UserGroupId id, String name, Set<ProfileId> members) {}
}
