/*
 * Sends profile create, replace and delete calls to a remote SCIM users endpoint and reads a
 * tenant's extension attribute mapping from it. A validated user is turned into a ToroUserParams
 * body. The response is read back as a ToroProfile or ScimExtensionAttributesData, and an empty
 * body fails with a NullPointerException. Every URI is built against the configured base URL and
 * always carries a tenantId query parameter, so each call is scoped to one tenant.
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
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ToroApiService {

    /**
     * Configured once with the base URL and reused for all requests.
     */
    private final RestClient _restClient;
    /**
     * Needed because URIs are built as absolute strings rather than relative to the client's base
     * URL.
     */
    private final String _toroUrl;

    @Autowired
    public ToroApiService(@Value("${just.toro.internal.baseurl}") final String toroUrl,
                          final RestClient.Builder restClientBuilder) {
        _toroUrl = toroUrl;
        _restClient = restClientBuilder.baseUrl(toroUrl).build();
    }

    public ToroProfile createProfile(final ValidUserResource user, final TenantId tenantId) {
        // POST to the collection URI without an id; the returned profile carries the id assigned
        // remotely.
        return Objects.requireNonNull(_restClient.post()
                        .uri(getScimUsersUri(tenantId))
                        .body(ToroUserParams.fromUserResource(user))
                        .retrieve()
                        .body(ToroProfile.class),
                "Toro did not return a profile");
    }

    public ToroProfile replaceProfile(final ProfileId id, final ValidUserResource user, final TenantId tenantId) {
        // PUT to the profile's own URI; the whole user is sent, not a partial update.
        return Objects.requireNonNull(_restClient.put()
                        .uri(getScimUsersUri(id, tenantId))
                        .body(ToroUserParams.fromUserResource(user))
                        .retrieve()
                        .body(ToroProfile.class),
                "Toro did not return a profile");
    }

    public void deleteProfile(final ProfileId id, final TenantId tenantId) {
        // Error statuses are raised by retrieve(); on success the empty response is discarded.
        _restClient.delete()
                .uri(getScimUsersUri(id, tenantId))
                .retrieve()
                .toBodilessEntity();
    }

    public ScimExtensionAttributesData getExtensionAttributes(final TenantId tenantId) {
        // Requires a response body, so an empty reply fails with a NullPointerException carrying
        // the given message.
        return Objects.requireNonNull(_restClient.get()
                        .uri(getExtensionAttributesUri(tenantId))
                        .retrieve()
                        .body(ScimExtensionAttributesData.class),
                "Toro did not return extension attributes");
    }

    private URI getExtensionAttributesUri(final TenantId tenantId) {
        // For tenant "t1" this yields
        // <base>/internal/profile/scim/fieldmapping/extension-attributes?tenantId=t1.
        return UriComponentsBuilder
                .fromUriString(_toroUrl + "/internal/profile/scim/fieldmapping/extension-attributes")
                .queryParam("tenantId", tenantId.toString())
                .encode(StandardCharsets.UTF_8)
                .build()
                .toUri();
    }

    private URI getScimUsersUri(final TenantId tenantId) {
        return getScimUsersUri(null, tenantId);
    }

    /**
     * Unlike the groups variant, the tenant is required here; with id "p1" and tenant "t1" the
     * result is <base>/internal/profile/scim/users/p1?tenantId=t1.
     */
    private URI getScimUsersUri(final @Nullable ProfileId id, final TenantId tenantId) {
        final var builder = UriComponentsBuilder.fromUriString(_toroUrl + "/internal/profile/scim/users");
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
