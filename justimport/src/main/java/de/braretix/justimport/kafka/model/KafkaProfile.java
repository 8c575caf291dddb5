/*
 * Holds a profile as read from a Kafka record's JSON and converts it to a DbProfile for
 * persistence. Each component is bound to the JSON key of the same name, and unknown keys are
 * skipped. The uid, tenantId, email and profileHash components may be null.
 */
package de.braretix.justimport.kafka.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.persistence.model.DbProfile;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This object represents a Profile in an Apache Kafka Topic.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ParametersAreNonnullByDefault
public record KafkaProfile(@JsonProperty("id") ProfileId id, @Nullable @JsonProperty("uid") UUID uid,
                           @Nullable @JsonProperty("tenantId") TenantId tenantId,
                           @Nullable @JsonProperty("email") String email,
                           @JsonProperty("fullName") String fullName,
                           @JsonProperty("firstName") String firstName,
                           @JsonProperty("lastName") String lastName,
                           @Nullable @JsonProperty("profileHash") String profileHash,
                           @JsonProperty("imageUrl") String imageUrl,
                           @JsonProperty("active") boolean active,
                           @JsonProperty("blocked") boolean blocked,
                           @JsonProperty("deleted") boolean deleted) {

  /**
   * Conversion is delegated to DbProfile.fromKafka, which receives the whole record. A JSON
   * document missing active, blocked or deleted leaves that flag false, since the components are
   * primitive booleans.
   */
  @Nonnull
  public DbProfile toDbEntity() {
    return DbProfile.fromKafka(this);
  }

}
