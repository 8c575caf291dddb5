/*
 * Binds the SCIM member keys value and display to a UUID and a text.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public record ScimUserGroupMember(@JsonProperty("value") UUID uuid, @JsonProperty("display") String display) {}
