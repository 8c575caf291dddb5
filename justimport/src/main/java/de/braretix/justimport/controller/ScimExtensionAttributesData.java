/*
 * Carries a tenant's SCIM attribute data as two JSON lists: the available fields as raw JSON nodes
 * and the extension fields as compact attribute strings.
 */
package de.braretix.justimport.controller;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import tools.jackson.databind.JsonNode;

public record ScimExtensionAttributesData(
        @JsonProperty("availableScimFields") List<JsonNode> availableScimFields,
        @JsonProperty("extensionScimFields") List<String> extensionScimFields
) {
    /**
     * The accessors repeat the JSON property names, so reading and writing use the same keys.
     */
    @JsonProperty("availableScimFields")
    @Override
    public List<JsonNode> availableScimFields() {
        return availableScimFields;
    }

    @JsonProperty("extensionScimFields")
    @Override
    public List<String> extensionScimFields() {
        return extensionScimFields;
    }
}
