/*
 * Carries a versioned tenant field mapping read from Kafka JSON and turns it into a database
 * entity. Jackson builds it through the secondary constructor, which takes createdAt as whole
 * epoch seconds. toDbEntity then hands the components to DbScimProfileFieldMapping, with the
 * tenant and creator ids unwrapped.
 */
package de.braretix.justimport.kafka.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Multimap;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.persistence.model.DbScimProfileFieldMapping;

import java.time.Instant;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public record KafkaFieldMapping(int version, TenantId tenantId, Multimap<String, String> mapping,
                                Instant createdAt,
                                ProfileId createdBy) {

  /**
   * createdAt arrives as an int of epoch seconds, so 60 becomes the Instant one minute past the
   * epoch; sub-second precision cannot be expressed in this form.
   */
  @JsonCreator
  public KafkaFieldMapping(
      @JsonProperty("version") int version,
      @JsonProperty("tenantId") TenantId tenantId,
      @JsonProperty("mapping") Multimap<String, String> mapping,
      @JsonProperty("createdAt") int createdAt,
      @JsonProperty("createdBy") ProfileId createdBy) {
    this(version, tenantId, mapping, Instant.ofEpochSecond(createdAt), createdBy);
  }

  public DbScimProfileFieldMapping toDbEntity() {
    return new DbScimProfileFieldMapping(tenantId.getId(), version, mapping, createdAt,
        createdBy.getLongId());
  }

}
