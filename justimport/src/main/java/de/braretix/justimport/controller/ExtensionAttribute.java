/*
 * Parses a compact SCIM extension attribute string into its schema URN, its attribute name and a
 * schema display name built from the vendor and resource type segments. Instances are immutable
 * and are built only through fromCompactString.
 */
package de.braretix.justimport.controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExtensionAttribute {
    /**
     * The pattern requires the literal extension prefix followed by exactly three colon-free
     * segments: the vendor, one unnamed segment and the resource type. Everything after the next
     * colon, colons included, becomes the attribute name.
     */
    private static final Pattern EXTENSION_ATTRIBUTE_PATTERN = Pattern.compile(
            "^(?<schemaId>urn:ietf:params:scim:schemas:extension:(?<vendor>[^:]+):[^:]+:(?<resourceType>[^:]+)):(?<attributeName>.+)$"
    );

    private final String _schemaId;
    private final String _attributeName;
    private final String _derivedSchemaName;

    private ExtensionAttribute(final String schemaId, final String attributeName, final String derivedSchemaName) {
        _schemaId = schemaId;
        _attributeName = attributeName;
        _derivedSchemaName = derivedSchemaName;
    }

    static ExtensionAttribute fromCompactString(final String compactString) {
        String trimmed = compactString.trim();
        Matcher matcher = EXTENSION_ATTRIBUTE_PATTERN.matcher(trimmed);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid extension attribute format: " + trimmed);
        }

        String schemaId = matcher.group("schemaId").trim();
        String vendor = matcher.group("vendor").trim();
        String resourceType = matcher.group("resourceType").trim();
        String attributeName = matcher.group("attributeName").trim();

        // The pattern accepts a name made only of spaces, which is empty once trimmed and is
        // rejected here.
        if (attributeName.isEmpty()) {
            throw new IllegalArgumentException("Extension attribute name cannot be empty");
        }

        // For "urn:ietf:params:scim:schemas:extension:example:2.0:User:costCenter" the schema ID
        // is everything before ":costCenter", the vendor is "example" and the derived name is
        // "ExampleUser".
        String derivedSchemaName = capitalize(vendor) + resourceType;
        return new ExtensionAttribute(schemaId, attributeName, derivedSchemaName);
    }

    String schemaId() {
        return _schemaId;
    }

    String attributeName() {
        return _attributeName;
    }

    String derivedSchemaName() {
        return _derivedSchemaName;
    }

    private static String capitalize(final String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }
}
