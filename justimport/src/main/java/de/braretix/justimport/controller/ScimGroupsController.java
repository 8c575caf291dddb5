/*
 * Serves the SCIM 2 group endpoints: search, get, create, delete, PATCH and PUT. Each handler
 * parses the path id into a UserGroupId and hands the work, with the request's
 * AuthorizationContext, to ScimGroupsService. It then passes the resulting GroupResource through
 * trimGroup. trimGroup builds a ResourcePreparer from the group resource type and the request's
 * attributes and excludedAttributes, and the handler's lambda picks the trim method that fits the
 * operation. The static GROUP_RESOURCE_TYPE_DEFINITION is built once at class load and is also
 * exposed as a bean by ScimConfiguration. Malformed ids and conflicting parameters become
 * BadRequestException.
 */
package de.braretix.justimport.controller;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.business.usergroup.ScimGroupsService;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.util.ResourcePreparer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.beans.IntrospectionException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriBuilder;

@RestController
@ParametersAreNonnullByDefault
@RequestMapping(ScimGroupsController.SCIM_GROUPS_PATH)
public class ScimGroupsController
{
	/**
	 * Serves three purposes: the request mapping of this controller, the endpoint of the group
	 * resource type definition, and, below the current context path, the base of each returned
	 * group's meta.location.
	 */
	public static final String SCIM_GROUPS_PATH = "/api/scim/v2/Groups";

	/**
	 * Assigned once in the static initializer. Each ResourcePreparer built in trimGroup uses it
	 * for path normalization, meta.resourceType and trimming.
	 */
	public static final ResourceTypeDefinition GROUP_RESOURCE_TYPE_DEFINITION;

	private final ScimGroupsService _groupService;

	static
	{
		// A checked exception cannot leave a static initializer, so an introspection failure
		// becomes an IllegalStateException; the class then fails to initialize, and every handler
		// fails with it.
		try
		{
			GROUP_RESOURCE_TYPE_DEFINITION = new
					ResourceTypeDefinition.Builder("Group", SCIM_GROUPS_PATH)
					.setCoreSchema(SchemaUtils.getSchema(GroupResource.class))
					.build();
		} catch (final IntrospectionException introspectionException)
		{
			throw new IllegalStateException(introspectionException);
		}
	}

	@Autowired
	public ScimGroupsController(final ScimGroupsService groupService)
	{
		this._groupService = groupService;
	}

	/**
	 * Handles a SCIM search by query parameters. Every parameter is optional, and all of them go
	 * unchanged into one SearchRequest for the service. The attributes pair is used again to trim
	 * each group of the returned page.
	 */
	@Nonnull
	@GetMapping
	public ResponseEntity<ListResponse<GenericScimResource>> queryGroups(final AuthorizationContext authCtx,
	                                                                     @RequestParam(value = "attributes", required = false) @Nullable
	                                                                     final Set<String> attributes,
	                                                                     @RequestParam(value = "excludedAttributes",
			                                                                     required = false) @Nullable
	                                                                     final Set<String> excludedAttributes,
	                                                                     @RequestParam(value = "filter", required = false)
	                                                                     @Nullable
	                                                                     final String filter,
	                                                                     @RequestParam(value = "sortBy", required = false)
	                                                                     @Nullable
	                                                                     final String sortBy,
	                                                                     @RequestParam(value = "sortOrder",
			                                                                     required = false) @Nullable
	                                                                     final SortOrder sortOrder,
	                                                                     @RequestParam(value = "startIndex",
			                                                                     required = false) @Nullable
	                                                                     final Integer startIndex,
	                                                                     @RequestParam(value = "count", required = false)
	                                                                     @Nullable
	                                                                     final Integer count)
			throws ScimException
	{
		// The check tests presence only, so sending both parameters is rejected whatever they
		// contain; the SCIM error type given is invalidFilter.
		if ((attributes != null) && (excludedAttributes != null))
		{
			throw new BadRequestException("Parameters attributes and excludedAttributes are mutually exclusive.",
			                              "invalidFilter");
		}
		final SearchRequest request = new SearchRequest(attributes, excludedAttributes, filter, sortBy, sortOrder,
		                                                startIndex, count);
		// The Page supplies both the groups of the requested page and the total number of matches,
		// which becomes totalResults below.
		final Page<GroupResource> searchResult = this._groupService.find(request, authCtx);

		try
		{
			// trimGroup throws the checked BadRequestException, which a stream lambda may not
			// throw. It is wrapped in ScimRuntimeException here and unwrapped in the catch below.
			// A ResourcePreparer is created for each group of the page, so the attribute
			// parameters are parsed once per group.
			final List<GenericScimResource> trimmedResources = searchResult.stream()
					.map((final GroupResource group) -> {
						try
						{
							return trimGroup(attributes, excludedAttributes,
							                 resourcePreparer -> resourcePreparer.trimRetrievedResource(group));
						} catch (final BadRequestException e)
						{
							throw new ScimRuntimeException(e);
						}
					})
					.toList();
			// startIndex defaults to 1, the first SCIM position, and itemsPerPage is the size of
			// this page. Example: no startIndex and a page of 3 groups out of 10 matches gives
			// totalResults 10, startIndex 1 and itemsPerPage 3.
			return ResponseEntity.ok(new ListResponse<>((int) searchResult.getTotalElements(), trimmedResources,
			                                            startIndex == null ? 1 : startIndex, trimmedResources.size()));
		} catch (final ScimRuntimeException e)
		{
			// The cast holds because the try block wraps nothing but BadRequestException.
			throw (BadRequestException) e.getCause();
		}
	}

	/**
	 * Answers one group, trimmed without request attributes, so only the query parameters and the
	 * return rules decide which attributes are kept.
	 */
	@Nonnull
	@GetMapping("/{id}")
	public ResponseEntity<GenericScimResource> getGroupById(final AuthorizationContext authCtx,
	                                                        @PathVariable("id") final String id,
	                                                        @RequestParam(value = "attributes", required = false)
	                                                        @Nullable
	                                                        final Set<String> attributes,
	                                                        @RequestParam(value = "excludedAttributes",
			                                                        required = false) @Nullable
	                                                        final Set<String> excludedAttributes)
			throws ScimException
	{
		// parseId runs before the service is called, so a malformed id answers 400 without any
		// lookup.
		final GroupResource group = this._groupService.byId(parseId(id), authCtx);

		return ResponseEntity.ok(trimGroup(attributes, excludedAttributes,
		                                   resourcePreparer -> resourcePreparer.trimRetrievedResource(group)));
	}

	@Nonnull
	@PostMapping
	public ResponseEntity<GenericScimResource> createGroup(final AuthorizationContext authCtx,
	                                                       @RequestBody final GroupResource group,
	                                                       @RequestParam(value = "attributes", required = false)
	                                                       @Nullable
	                                                       final Set<String> attributes,
	                                                       @RequestParam(value = "excludedAttributes",
			                                                       required = false) @Nullable
	                                                       final Set<String> excludedAttributes)
			throws ScimException
	{
		// Both the created group and the request body go to the preparer, so attributes the client
		// sent count as requested when trimming; the response status is 201.
		final GroupResource createdGroup = this._groupService.create(group, authCtx);

		return new ResponseEntity<>(trimGroup(attributes, excludedAttributes,
		                                      resourcePreparer -> resourcePreparer.trimCreatedResource(createdGroup,
		                                                                                               group)),
		                            HttpStatus.CREATED);
	}

	@Nonnull
	@DeleteMapping("/{id}")
	public ResponseEntity<Void> deleteGroupById(@PathVariable("id") final String id,
	                                            final AuthorizationContext authCtx) throws ScimException
	{
		// Success answers 204 with no body.
		this._groupService.delete(parseId(id), authCtx);

		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	@Nonnull
	@PatchMapping("/{id}")
	public ResponseEntity<GenericScimResource> patchGroup(final AuthorizationContext authCtx,
	                                                      @PathVariable("id") final String id,
	                                                      @RequestBody final PatchRequest request,
	                                                      @RequestParam(value = "attributes", required = false)
	                                                      @Nullable
	                                                      final Set<String> attributes,
	                                                      @RequestParam(value = "excludedAttributes", required = false)
	                                                      @Nullable
	                                                      final Set<String> excludedAttributes)
			throws ScimException
	{
		// The patch operations go to the preparer as well, so each patched path counts as
		// requested when the result is trimmed.
		final GroupResource group = this._groupService.patch(parseId(id), request, authCtx);

		return ResponseEntity.ok(trimGroup(attributes, excludedAttributes,
		                                   resourcePreparer -> resourcePreparer.trimModifiedResource(group,
		                                                                                             request.getOperations())));
	}

	@Nonnull
	@PutMapping("/{id}")
	public ResponseEntity<GenericScimResource> replaceGroup(final AuthorizationContext authCtx,
	                                                        @PathVariable("id") final String id,
	                                                        @RequestBody final GroupResource group,
	                                                        @RequestParam(value = "attributes", required = false)
	                                                        @Nullable
	                                                        final Set<String> attributes,
	                                                        @RequestParam(value = "excludedAttributes",
			                                                        required = false) @Nullable
	                                                        final Set<String> excludedAttributes)
			throws ScimException
	{
		// As with create, the replacement body sent by the client tells the trimmer which
		// attributes were sent.
		final GroupResource updatedGroup = this._groupService.replace(parseId(id), group, authCtx);

		return ResponseEntity.ok(trimGroup(attributes, excludedAttributes,
		                                   resourcePreparer -> resourcePreparer.trimReplacedResource(updatedGroup,
		                                                                                             group)));
	}

	/**
	 * UUID.fromString rejects malformed text with IllegalArgumentException, which becomes a SCIM
	 * 400 of type invalidValue. Example: "abc" fails, while a 36-character UUID string parses into
	 * the group id.
	 */
	@Nonnull
	private UserGroupId parseId(final String id) throws BadRequestException
	{
		try
		{
			return new UserGroupId(UUID.fromString(id));
		} catch (final IllegalArgumentException e)
		{
			throw new BadRequestException("Supplied ID is not a UUID", "invalidValue");
		}
	}

	/**
	 * Builds a preparer from the group resource type, the two attribute parameters and a base URI,
	 * then lets trimFunc choose which trim method to call on it. The base URI comes from the
	 * context path of the request bound to the current thread, so this needs a current request.
	 * Errors in parsing the attribute parameters surface here as BadRequestException.
	 */
	@Nonnull
	private GenericScimResource trimGroup(@Nullable final Set<String> attributes,
	                                      @Nullable final Set<String> excludedAttributes,
	                                      final Function<ResourcePreparer<GroupResource>, GenericScimResource> trimFunc)
			throws BadRequestException
	{
		// Example: with context path /app, the base becomes /app/api/scim/v2/Groups on the
		// request's scheme and host.
		final UriBuilder uriBuilder = ServletUriComponentsBuilder.fromCurrentContextPath().path(SCIM_GROUPS_PATH);
		final ResourcePreparer<GroupResource> resourcePreparer = new ResourcePreparer<>(GROUP_RESOURCE_TYPE_DEFINITION,
		                                                                                attributes, excludedAttributes,
		                                                                                uriBuilder.build());
		return trimFunc.apply(resourcePreparer);
	}
}
