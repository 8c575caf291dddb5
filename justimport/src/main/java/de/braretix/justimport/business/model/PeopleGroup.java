/*
 * Serializable group record that ties an id and a tenant to a name and a set of member profile
 * ids.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;

import java.util.Set;

/**
 * Include.ALWAYS makes Jackson write every component, nulls included.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public record PeopleGroup(@JsonProperty UserGroupId id,
        @JsonProperty TenantId tenantId, @JsonProperty String name,
        @JsonProperty Set<ProfileId> members) {}
