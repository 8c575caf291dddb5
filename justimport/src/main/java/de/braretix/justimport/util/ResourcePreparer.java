/*
 * Trimming compares two sets of paths. The query set is parsed once in the constructor from either
 * attributes or excludedAttributes. The request set is gathered on each call from the request body
 * or the PATCH operations. The four public trim methods differ only in which request input they
 * hand to trimReturned. trimReturned fills meta, then passes the resource type and both sets to
 * the SDK's ScimResourceTrimmer. No field changes after construction.
 */
package de.braretix.justimport.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.ScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.types.Meta;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.unboundid.scim2.server.utils.ScimResourceTrimmer;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Prepares SCIM resources for a response: sets {@code meta.resourceType} and {@code meta.location} and trims
 * the attributes by the {@code attributes} or {@code excludedAttributes} parameter and the attribute return rules.
 * The SDK's class of that name can only be constructed from JAX-RS types.
 */
public class ResourcePreparer<T extends ScimResource> {

    private final ResourceTypeDefinition _resourceType;
    private final URI _baseUri;
    private final Set<Path> _queryAttributes;
    /**
     * True when the query set lists paths to drop; also true, with an empty set, when neither
     * parameter is given.
     */
    private final boolean _excluded;

    public ResourcePreparer(final ResourceTypeDefinition resourceType, final @Nullable Set<String> attributes,
            final @Nullable Set<String> excludedAttributes, final URI baseUri) throws BadRequestException {
        _resourceType = resourceType;
        _baseUri = baseUri;
        // attributes wins whenever it has entries. Example: attributes {userName} gives include
        // mode with {userName}; an empty attributes with excludedAttributes {emails} gives exclude
        // mode with {emails}; both null gives exclude mode with no paths.
        _excluded = attributes == null || attributes.isEmpty();
        final Set<String> requested = _excluded ? excludedAttributes : attributes;
        _queryAttributes = new LinkedHashSet<>();
        for (final String attribute : requested == null ? Set.<String>of() : requested) {
            try {
                // Each value is trimmed, normalized by the resource type and stripped of value
                // filters, so members[value eq "x"] counts as members. Duplicates collapse in the
                // set.
                _queryAttributes.add(resourceType.normalizePath(Path.fromString(attribute.trim())).withoutFilters());
            } catch (final BadRequestException e) {
                // Any parse or normalization failure becomes invalidValue, quoting the value as
                // the client gave it.
                throw BadRequestException.invalidValue(
                        "'" + attribute + "' is not a valid value for the attributes parameter: " + e.getMessage());
            }
        }
    }

    public GenericScimResource trimRetrievedResource(final T returnedResource) {
        return trimReturned(returnedResource, null, null);
    }

    public GenericScimResource trimCreatedResource(final T returnedResource, final T requestResource) {
        return trimReturned(returnedResource, requestResource, null);
    }

    public GenericScimResource trimReplacedResource(final T returnedResource, final T requestResource) {
        return trimReturned(returnedResource, requestResource, null);
    }

    public GenericScimResource trimModifiedResource(final T returnedResource,
            final Iterable<PatchOperation> patchOperations) {
        return trimReturned(returnedResource, null, patchOperations);
    }

    public void setResourceTypeAndLocation(final T returnedResource) {
        setMeta(returnedResource);
    }

    private void setMeta(final ScimResource resource) {
        // Fields already set on meta are kept, so only a missing resourceType or location is
        // filled in.
        final Meta meta = resource.getMeta() == null ? new Meta() : resource.getMeta();
        if (meta.getResourceType() == null) {
            meta.setResourceType(_resourceType.getName());
        }
        // Location needs an id and is the base URI plus the id as an encoded path segment.
        // Example: base /api/scim/v2/Groups and id 42 give /api/scim/v2/Groups/42.
        if (meta.getLocation() == null && resource.getId() != null) {
            meta.setLocation(UriComponentsBuilder.fromUri(_baseUri).pathSegment(resource.getId()).build().toUri());
        }
        // Needed when meta was newly created above.
        resource.setMeta(meta);
    }

    private GenericScimResource trimReturned(final T returnedResource, final @Nullable T requestResource,
            final @Nullable Iterable<PatchOperation> patchOperations) {
        final Set<Path> requestAttributes = new LinkedHashSet<>();
        if (requestResource != null) {
            collectAttributes(Path.root(), requestAttributes, requestResource.asGenericScimResource().getObjectNode());
        }
        if (patchOperations != null) {
            for (final PatchOperation operation : patchOperations) {
                // A path on the operation counts as requested by itself, and the fields of its
                // value are collected below it; without a path, the value's fields are collected
                // from the root. Example: path members with value [{"value":"x"}] adds members and
                // members.value.
                Path path = Path.root();
                if (operation.getPath() != null) {
                    path = _resourceType.normalizePath(operation.getPath()).withoutFilters();
                    requestAttributes.add(path);
                }
                collectAttributes(path, requestAttributes, operation.getJsonNode());
            }
        }
        final GenericScimResource resource = returnedResource.asGenericScimResource();
        setMeta(resource);
        final ScimResourceTrimmer trimmer =
                new ScimResourceTrimmer(_resourceType, requestAttributes, _queryAttributes, _excluded);
        return new GenericScimResource(trimmer.trimObjectNode(resource.getObjectNode()));
    }

    /**
     * Arrays add no level, so elements share their parent's path; scalars and null end the walk.
     * At the root, a key that is a URN names an extension schema: it is not added itself but
     * becomes the root of its fields' paths. Example: {"name":{"givenName":"a"}} adds name and
     * name.givenName.
     */
    private static void collectAttributes(final Path parentPath, final Set<Path> paths, final @Nullable JsonNode node) {
        if (node instanceof final ArrayNode arrayNode) {
            arrayNode.forEach(element -> collectAttributes(parentPath, paths, element));
        } else if (node instanceof final ObjectNode objectNode) {
            objectNode.properties().forEach(field -> {
                final boolean extensionSchema = parentPath.isRoot() && SchemaUtils.isUrn(field.getKey());
                final Path path = extensionSchema ? Path.root(field.getKey()) : parentPath.attribute(field.getKey());
                if (!extensionSchema) {
                    paths.add(path);
                }
                collectAttributes(path, paths, field.getValue());
            });
        }
    }
}
