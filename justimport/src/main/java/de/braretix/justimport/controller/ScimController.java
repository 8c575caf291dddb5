/*
 * Serves the SCIM discovery endpoints: the scim-enabled flag, the service provider configuration,
 * and schemas and resource types, each listed or fetched by ID or name. Schemas combine the
 * injected core user and core group schemas with the extension schemas that the extension schema
 * service builds for the caller's tenant. Resource types come from the user and group definitions
 * that are marked discoverable. Every returned schema or resource type passes through a resource
 * preparer whose base URI is the configured system domain prefix plus the endpoint path. Only the
 * schema endpoints use the tenant from the authorization context; the others log it and ignore it.
 */
package de.braretix.justimport.controller;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ForbiddenException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.types.AuthenticationScheme;
import com.unboundid.scim2.common.types.BulkConfig;
import com.unboundid.scim2.common.types.ChangePasswordConfig;
import com.unboundid.scim2.common.types.ETagConfig;
import com.unboundid.scim2.common.types.FilterConfig;
import com.unboundid.scim2.common.types.PatchConfig;
import com.unboundid.scim2.common.types.ResourceTypeResource;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.types.ServiceProviderConfigResource;
import com.unboundid.scim2.common.types.SortConfig;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.config.ConfigPropertiesFromZookeeper;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.util.Constants.Scim;
import de.braretix.justimport.util.ResourcePreparer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This is the main Scim endpoint controller. It is responsible for handling Scim requests.
 */
@RestController
@RequestMapping(path = "/api/scim/v2", produces = Scim.MEDIA_TYPE_SCIM_JSON)
public class ScimController {
    private static final Logger LOG = LoggerFactory.getLogger(ScimController.class);
    private static final String DOCUMENTATION_URL = "https://docs.example/hc/de/articles/14798826209426";
    private final ScimExtensionSchemaService _extensionSchemaService;
    private final ConfigPropertiesFromZookeeper _config;
    private final ResourceTypeDefinition _resourceTypeDefinition;
    /**
     * This is the definition used to prepare schema resources, kept apart from
     * _resourceTypeDefinition, which prepares the resource type entries.
     */
    private final ResourceTypeDefinition _schemasTypeDefinition;
    /**
     * These two definitions are the only candidates offered as resource types, and both are
     * filtered for discoverability.
     */
    private final ResourceTypeDefinition _userResourceTypeDefinition;
    private final ResourceTypeDefinition _groupResourceTypeDefinition;
    private final SchemaResource _coreUser;
    private final SchemaResource _coreGroup;
    /**
     * Configured external base address; a trailing slash is removed before an endpoint path is
     * appended to it.
     */
    private final String _systemDomainPrefix;

    public ScimController(
            final ConfigPropertiesFromZookeeper config,
            @Value("${just.common.system.domainprefix}")
            final String systemDomainPrefix,
            final ScimExtensionSchemaService extensionSchemaService,
            @Qualifier(value = "resourceTypeResourceTypeDefinition")
            final ResourceTypeDefinition resourceTypeDefinition,
            @Qualifier(value = "schemaResourceTypeDefinition")
            final ResourceTypeDefinition schemasTypeDefinition,
            @Qualifier(value = "userResourceTypeDefinition")
            final ResourceTypeDefinition userResourceTypeDefinition,
            @Qualifier(value = "groupResourceTypeDefinition")
            final ResourceTypeDefinition groupResourceTypeDefinition,
            @Qualifier(value = "coreUserSchema")
            final SchemaResource coreUser,
            @Qualifier(value = "coreGroupSchema")
            final SchemaResource coreGroup
    ) {
        _config = config;
        _extensionSchemaService = extensionSchemaService;
        _resourceTypeDefinition = resourceTypeDefinition;
        _schemasTypeDefinition = schemasTypeDefinition;
        _userResourceTypeDefinition = userResourceTypeDefinition;
        _groupResourceTypeDefinition = groupResourceTypeDefinition;
        _coreUser = coreUser;
        _coreGroup = coreGroup;
        _systemDomainPrefix = systemDomainPrefix;
    }

    /**
     * The flag comes from the shared configuration, so every tenant gets the same answer.
     */
    @GetMapping("/scimEnabled")
    public boolean isScimEnabled(final AuthorizationContext authCtx) {
        LOG.debug("isScimEnabled: Currently ignoring TenantId {}.", authCtx.tenantId());
        return _config.isScimEnabled();
    }

    /**
     * Advertises PATCH, filtering capped at Scim.FILTER_MAX_RESULTS, password change and sorting
     * as supported. Bulk is unsupported with zero operations and zero payload size, ETags are
     * unsupported, and an OAuth bearer token is the primary authentication scheme.
     */
    @GetMapping("/ServiceProviderConfig")
    public ServiceProviderConfigResource getServiceProviderConfig(final AuthorizationContext authCtx) {
        LOG.debug("getSchemas: Currently ignoring TenantId {}.", authCtx.tenantId());
        return new ServiceProviderConfigResource(
                DOCUMENTATION_URL,
                new PatchConfig(true),
                new BulkConfig(false, 0, 0),
                new FilterConfig(true, Scim.FILTER_MAX_RESULTS),
                new ChangePasswordConfig(true),
                new SortConfig(true),
                new ETagConfig(false),
                List.of(AuthenticationScheme.createOAuth2BearerToken(true))
        );
    }

    /**
     * Any filter parameter, even an empty one, is rejected with ForbiddenException before the
     * tenant's schemas are loaded. The list holds core user, then core group, then the tenant's
     * extension schemas, each converted to a generic resource and prepared against the Schemas
     * path.
     */
    @GetMapping("/Schemas")
    public ListResponse<GenericScimResource> getSchemas(final AuthorizationContext authCtx,
            @RequestParam(value = "filter", required = false) final @Nullable String filter) throws ForbiddenException, BadRequestException {
        if (filter != null) {
            throw new ForbiddenException("Filtering not allowed");
        }
        TenantId tenantId = authCtx.tenantId();
        var resourcePreparer = getResourcePreparer(_schemasTypeDefinition, "/scim/v2/Schemas");
        var preparedSchemas = getSchemas(tenantId).stream().map(schema -> prepareResource(schema.asGenericScimResource(), resourcePreparer)).toList();
        return new ListResponse<>(preparedSchemas);
    }

    /**
     * Searches the same ordered list as the listing endpoint and returns the first schema whose ID
     * or name equals the path value exactly, case included. If nothing matches, it raises
     * ResourceNotFoundException.
     */
    @GetMapping("/Schemas/{id}")
    public GenericScimResource getSchema(@PathVariable("id") final String id, final AuthorizationContext authCtx) throws ScimException {
        var resourcePreparer = getResourcePreparer(_schemasTypeDefinition, "/scim/v2/Schemas");
        // Extension schemas are fetched for the caller's tenant, so different tenants can resolve
        // different schema IDs here.
        for (var schema : getSchemas(authCtx.tenantId())) {
            if (matchesIdOrName(id, schema.getId(), schema.getName())) {
                return prepareResource(schema.asGenericScimResource(), resourcePreparer);
            }
        }
        throw new ResourceNotFoundException("No schema defined with ID or name " + id);
    }

    /**
     * Follows the same filter rule as the schema listing. The list holds at most two entries, user
     * then group, minus any definition not marked discoverable.
     */
    @GetMapping("/ResourceTypes")
    public ListResponse<GenericScimResource> getResourceTypes(final AuthorizationContext authCtx,
            @RequestParam(value = "filter", required = false) final @Nullable String filter) throws ForbiddenException, BadRequestException {
        LOG.debug("getResourceTypes: Currently ignoring TenantId {}.", authCtx.tenantId());
        if (filter != null) {
            throw new ForbiddenException("Filtering not allowed");
        }
        var resourcePreparer = getResourcePreparer(_resourceTypeDefinition, "/scim/v2/ResourceTypes");
        List<ResourceTypeResource> resourceTypes = resourceTypes();
        var preparedResources = resourceTypes.stream().map(resourceType -> prepareResource(resourceType.asGenericScimResource(), resourcePreparer)).toList();
        return new ListResponse<>(preparedResources);
    }

    /**
     * Looks up only discoverable resource types, so a non-discoverable user or group definition
     * yields ResourceNotFoundException even when its ID is requested.
     */
    @GetMapping("/ResourceTypes/{id}")
    public GenericScimResource getResourceType(@PathVariable("id") final String id, final AuthorizationContext authCtx) throws ScimException {
        LOG.debug("getResourceType: Currently ignoring TenantId {}.", authCtx.tenantId());
        var resourcePreparer = getResourcePreparer(_resourceTypeDefinition, "/scim/v2/ResourceTypes");
        List<ResourceTypeResource> resourceTypes = resourceTypes();
        for (var resourceType : resourceTypes) {
            if (matchesIdOrName(id, resourceType.getId(), resourceType.getName())) {
                return prepareResource(resourceType.asGenericScimResource(), resourcePreparer);
            }
        }
        throw new ResourceNotFoundException("No resource type defined with ID or name " + id);
    }

    /**
     * Converts the discoverable definitions to SCIM resources anew on every call.
     */
    private List<ResourceTypeResource> resourceTypes() {
        return getResourceTypeDefinitions()
                .stream()
                .map(ResourceTypeDefinition::toScimResource)
                .toList();
    }

    private List<ResourceTypeDefinition> getResourceTypeDefinitions() {
        return Stream
                .of(
                        _userResourceTypeDefinition,
                        _groupResourceTypeDefinition
                )
                .filter(ResourceTypeDefinition::isDiscoverable)
                .toList();
    }

    /**
     * A new preparer is built for each request. With the prefix "base/" the slash is dropped to
     * give "base", and the resource path is then appended, giving "base/scim/v2/Schemas".
     */
    private ResourcePreparer<GenericScimResource> getResourcePreparer(final ResourceTypeDefinition resourceTypeDefinition, final String resourcePath) throws BadRequestException {
        final String externalDomainPrefix = _systemDomainPrefix.endsWith("/") ? _systemDomainPrefix.substring(0, _systemDomainPrefix.length() - 1) : _systemDomainPrefix;
        UriBuilder uriBuilder = UriComponentsBuilder
                .fromUriString(externalDomainPrefix)
                .path(resourcePath);
        return new ResourcePreparer<>(resourceTypeDefinition, null, null, uriBuilder.build());
    }

    /**
     * The candidate ID and name may be null; because equals is called on the non-null expected
     * value, a null candidate simply does not match.
     */
    private static boolean matchesIdOrName(final String expected, final @Nullable String id, final @Nullable String name) {
        return expected.equals(id) || expected.equals(name);
    }

    /**
     * Updates the given resource through the preparer and returns that same instance, which lets
     * the call sit inside a stream map.
     */
    private static GenericScimResource prepareResource(final GenericScimResource resource, final ResourcePreparer<GenericScimResource> resourcePreparer) {
        resourcePreparer.setResourceTypeAndLocation(resource);
        return resource;
    }

    /**
     * Builds a new list on every request with the core schemas first, so a lookup by ID or name
     * prefers them over an extension schema of the same name. Extension schemas are fetched from
     * the service each time.
     */
    private List<SchemaResource> getSchemas(final TenantId tenantId) {
        List<SchemaResource> schemas = new ArrayList<>();
        schemas.add(_coreUser);
        schemas.add(_coreGroup);
        schemas.addAll(_extensionSchemaService.getExtensionSchemas(tenantId));
        return schemas;
    }
}
