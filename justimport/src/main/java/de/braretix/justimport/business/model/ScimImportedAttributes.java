/*
 * Jackson-mapped record of a field mapping version, a tenant UUID and string attributes read from
 * the JSON key attribute.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

public record ScimImportedAttributes(
        @JsonProperty("fieldMappingVersion") int fieldMappingVersion,
        @JsonProperty("tenantId") UUID tenantId,
        @JsonProperty("attribute") Map<String, String> attributes) {}
