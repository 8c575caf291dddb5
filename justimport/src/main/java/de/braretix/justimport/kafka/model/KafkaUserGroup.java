/*
 * Holds a user group read from Kafka JSON and converts it to a DbUserGroup through
 * DbUserGroup.fromKafka. Unknown JSON keys are ignored, and the id component is filled from the
 * JSON key groupId rather than id.
 */
package de.braretix.justimport.kafka.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.model.DbUserGroup;

import jakarta.annotation.Nonnull;

import javax.annotation.ParametersAreNonnullByDefault;

@JsonIgnoreProperties(ignoreUnknown = true)
@ParametersAreNonnullByDefault
public record KafkaUserGroup(@JsonProperty("groupId") UserGroupId id,
                             @JsonProperty("name") String name,
                             @JsonProperty("tenantId") TenantId tenantId,
                             @JsonProperty("isAllTenantUsersGroup") boolean isAllTenantUsersGroup) {

  @Nonnull
  public DbUserGroup toDbEntity() {
    return DbUserGroup.fromKafka(this);
  }

}
