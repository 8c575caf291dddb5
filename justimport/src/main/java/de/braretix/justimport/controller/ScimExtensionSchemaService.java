/*
 * Builds one SCIM schema per extension schema URN for a tenant, from the extension field strings
 * that the API service returns. Each string is parsed into an ExtensionAttribute, and the
 * attributes are grouped by schema ID. Each group becomes a SchemaResource whose attributes are
 * all plain string definitions.
 */
package de.braretix.justimport.controller;

import com.unboundid.scim2.common.types.AttributeDefinition;
import com.unboundid.scim2.common.types.SchemaResource;

import de.braretix.justimport.business.ToroApiService;
import de.braretix.justimport.domain.model.common.TenantId;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ScimExtensionSchemaService {
    private final ToroApiService _toroApiService;

    public ScimExtensionSchemaService(final ToroApiService toroApiService) {
        _toroApiService = toroApiService;
    }

    public List<SchemaResource> getExtensionSchemas(final TenantId tenantId) {
        ScimExtensionAttributesData data = _toroApiService.getExtensionAttributes(tenantId);
        // A single malformed string makes fromCompactString throw IllegalArgumentException, which
        // fails the whole call rather than skipping that entry.
        Map<String, List<ExtensionAttribute>> attributesBySchema = data.extensionScimFields().stream()
                .map(ExtensionAttribute::fromCompactString)
                .collect(Collectors.groupingBy(ExtensionAttribute::schemaId, Collectors.toList()));

        // groupingBy gives no guarantee about the order of its map, so the order of the returned
        // schemas is not fixed.
        return attributesBySchema.entrySet().stream()
                .map(entry -> {
                    List<ExtensionAttribute> attributes = entry.getValue();
                    String schemaId = entry.getKey();
                    // Every group has at least one element, and all its members share the schema
                    // ID that contains the vendor and resource type. The first element's derived
                    // name therefore stands for the whole group.
                    String derivedName = attributes.getFirst().derivedSchemaName();
                    String description = "Extension attributes for " + derivedName;
                    // Each attribute becomes a single-valued, optional, case-insensitive,
                    // read-write string with default return and no uniqueness; a name listed twice
                    // yields two definitions.
                    List<AttributeDefinition> attrs = attributes.stream()
                            .map(ExtensionAttribute::attributeName)
                            .map(attributeName -> new AttributeDefinition.Builder()
                                    .setName(attributeName)
                                    .setType(AttributeDefinition.Type.STRING)
                                    .setMultiValued(false)
                                    .setRequired(false)
                                    .setCaseExact(false)
                                    .setMutability(AttributeDefinition.Mutability.READ_WRITE)
                                    .setReturned(AttributeDefinition.Returned.DEFAULT)
                                    .setUniqueness(AttributeDefinition.Uniqueness.NONE)
                                    .build())
                            .toList();
                    return new SchemaResource(schemaId, derivedName, description, attrs);
                })
                .toList();
    }
}
