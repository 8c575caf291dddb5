/*
 * Jackson-bound profile record whose JSON keys match its component names. id and tenantId use
 * domain id types, while uid is a plain UUID. externalId, the honorifics and imageUrl may be null,
 * and active, blocked and deleted are primitive flags.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ToroProfile(@JsonProperty("id") ProfileId id, @JsonProperty("uid") UUID uid,
        @Nullable @JsonProperty("externalId") String externalId, @JsonProperty("tenantId") TenantId tenantId,
        @JsonProperty("email") String email, @JsonProperty("fullName") String fullName,
        @JsonProperty("firstName") String firstName, @JsonProperty("lastName") String lastName,
        @Nullable @JsonProperty("honorificPrefix") String honorificPrefix,
        @Nullable @JsonProperty("honorificSuffix") String honorificSuffix,
        @Nullable @JsonProperty("imageUrl") String imageUrl, @JsonProperty("active") boolean active,
        @JsonProperty("blocked") boolean blocked, @JsonProperty("deleted") boolean deleted) {
}
