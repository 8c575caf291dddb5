/*
 * Response shape read from the remote profile service after a create or replace. Jackson maps each
 * JSON key named in @JsonProperty onto the matching component. The externalId, honorific and
 * imageUrl values may be absent and are marked nullable. The three flags are primitive booleans,
 * so a missing key becomes false. The id and tenantId arrive as strings or values that must
 * convert to the domain id types, and conversion depends on how those types are set up for
 * Jackson.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ToroProfile(@JsonProperty("id")
                          ProfileId id,

                          @JsonProperty("uid")
                          UUID uid,

                          @JsonProperty("externalId")
                          @Nullable
                          String externalId,

                          @JsonProperty("tenantId")
                          TenantId tenantId,

                          @JsonProperty("email")
                          String email,

                          @JsonProperty("fullName")
                          String fullName,

                          @JsonProperty("firstName")
                          String firstName,

                          @JsonProperty("lastName")
                          String lastName,

                          @JsonProperty("honorificPrefix")
                          @Nullable
                          String honorificPrefix,

                          @JsonProperty("honorificSuffix")
                          @Nullable
                          String honorificSuffix,

                          @JsonProperty("imageUrl")
                          @Nullable
                          String imageUrl,

                          @JsonProperty("active")
                          boolean active,

                          @JsonProperty("blocked")
                          boolean blocked,

                          @JsonProperty("deleted")
                          boolean deleted
) {
}
