/*
 * Serves the SCIM 2 Users endpoint: each handler checks or parses its input, calls
 * ScimUsersService with the caller's AuthorizationContext, and passes the returned user to
 * trimUser. trimUser builds a ResourcePreparer from the shared resource type definition, the
 * requested attributes or excludedAttributes and the base URI of the users path, so each response
 * holds only the attributes the client asked for. Path IDs are parsed as UUIDs before the service
 * is called, so a malformed ID fails as a bad request without touching the service.
 */
package de.braretix.justimport.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.business.profile.ScimUsersService;
import de.braretix.justimport.util.ResourcePreparer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.beans.IntrospectionException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping(ScimUsersController.SCIM_USERS_PATH)
public class ScimUsersController
{
	/**
	 * This path is used three times: as the request mapping, in the resource type definition, and
	 * as the base of the URIs that trimUser passes to ResourcePreparer, so changing it changes all
	 * three together.
	 */
	public static final String SCIM_USERS_PATH = "/api/scim/v2/Users";

	/**
	 * Built once when the class loads and shared by every request, since the definition depends
	 * only on the UserResource schema and the fixed path.
	 */
	public static final ResourceTypeDefinition USER_RESOURCE_TYPE_DEFINITION;

	private static final Logger LOG = LoggerFactory.getLogger(ScimUsersController.class);

	private final ScimUsersService _userService;

	/**
	 * SchemaUtils.getSchema works the schema out by introspecting UserResource. An
	 * IntrospectionException is rethrown unchecked, so a failure stops the class from loading
	 * rather than leaving the final field unset.
	 */
	static
	{
		try
		{
			USER_RESOURCE_TYPE_DEFINITION = new
					ResourceTypeDefinition.Builder("User", SCIM_USERS_PATH)
					.setCoreSchema(SchemaUtils.getSchema(UserResource.class))
					.build();
		} catch (final IntrospectionException introspectionException)
		{
			throw new IllegalStateException(introspectionException);
		}
	}

	/**
	 * The service is injected through the constructor and held for the controller's lifetime; all
	 * business rules and authorization decisions are left to it.
	 */
	@Autowired
	public ScimUsersController(final ScimUsersService userService)
	{
		this._userService = userService;
	}

	/**
	 * The only checked exception wrapped inside this method is the BadRequestException thrown by
	 * trimUser, which is why the unwrapping cast in the catch block holds.
	 */
	@Nonnull
	@GetMapping
	@SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "Cast is always safe.")
	public ResponseEntity<ListResponse<GenericScimResource>> queryUsers(final AuthorizationContext authCtx,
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

		// SCIM allows only one of the two projection lists, so a request with both is rejected
		// before any search is run.
		if ((attributes != null) && (excludedAttributes != null))
		{
			throw new BadRequestException("Parameters attributes and excludedAttributes are mutually exclusive.",
			                              "invalidFilter");
		}
		// Absent parameters stay null here; any defaults for filter, sort and paging are left to
		// the service's find.
		final SearchRequest request = new SearchRequest(attributes, excludedAttributes, filter, sortBy, sortOrder,
		                                                startIndex, count);
		// The result is a Spring Data page: its content is the current slice, and getTotalElements
		// counts every match across all pages.
		final Page<ValidUserResource> searchResult = this._userService.find(request, authCtx);

		try
		{
			// A stream lambda cannot throw the checked BadRequestException, so it is wrapped in
			// ScimRuntimeException inside the map step and unwrapped by the catch below.
			final List<GenericScimResource> trimmedResources = searchResult.stream()
					.map((final ValidUserResource validUser) -> {
						final UserResource user = validUser.asUserResource();
						try
						{
							return trimUser(attributes, excludedAttributes,
							                resourcePreparer -> resourcePreparer.trimRetrievedResource(user));
						} catch (final BadRequestException e)
						{
							throw new ScimRuntimeException(e);
						}
					})
					.toList();
			// startIndex falls back to 1 when absent, and itemsPerPage is the number of resources
			// actually returned. For example, 45 matches, startIndex 11 and a page of 10 give
			// totalResults 45, startIndex 11, itemsPerPage 10.
			return ResponseEntity.ok(new ListResponse<>((int) searchResult.getTotalElements(), trimmedResources,
			                                            startIndex == null ? 1 : startIndex, trimmedResources.size()));
		} catch (final ScimRuntimeException e)
		{
			// Rethrows the original BadRequestException so the caller sees the same checked SCIM
			// error as from the single-user handlers.
			throw (BadRequestException) e.getCause();
		}
	}

	/**
	 * Parses the ID, loads the user through the service, and trims it as a retrieved resource
	 * using the requested projection.
	 */
	@Nonnull
	@GetMapping("/{id}")
	public ResponseEntity<GenericScimResource> getUserById(final AuthorizationContext authCtx,
	                                                       @PathVariable("id") final String id,
	                                                       @RequestParam(value = "attributes", required = false)
	                                                       @Nullable
	                                                       final Set<String> attributes,
	                                                       @RequestParam(value = "excludedAttributes",
			                                                       required = false) @Nullable
	                                                       final Set<String> excludedAttributes)
			throws ScimException
	{
		final UUID uuid = parseId(id);
		final UserResource user = this._userService.byId(uuid, authCtx).asUserResource();

		return ResponseEntity.ok(trimUser(attributes, excludedAttributes,
		                                  resourcePreparer -> resourcePreparer.trimRetrievedResource(user)));
	}

	/**
	 * Answers 201 Created. trimCreatedResource receives both the stored user and the request body,
	 * so the preparer can compare what was stored with what the client sent.
	 */
	@Nonnull
	@PostMapping
	public ResponseEntity<GenericScimResource> createUser(final AuthorizationContext authCtx,
	                                                      @RequestBody final UserResource user,
	                                                      @RequestParam(value = "attributes", required = false)
	                                                      @Nullable
	                                                      final Set<String> attributes,
	                                                      @RequestParam(value = "excludedAttributes",
			                                                      required = false) @Nullable
	                                                      final Set<String> excludedAttributes)
			throws ScimException
	{
		// The request body is wrapped in ValidUserResource before it reaches the service; the
		// service receives only that wrapper and returns one.
		final UserResource createdUser = this._userService.create(ValidUserResource.of(user), authCtx).asUserResource();

		return new ResponseEntity<>(trimUser(attributes, excludedAttributes,
		                                     resourcePreparer -> resourcePreparer.trimCreatedResource(createdUser,
		                                                                                              user)),
		                            HttpStatus.CREATED);
	}

	/**
	 * Parses the ID first, then deletes through the service; success is a 204 with an empty body.
	 */
	@Nonnull
	@DeleteMapping("/{id}")
	public ResponseEntity<Void> deleteUserById(@PathVariable("id") final String id,
	                                           final AuthorizationContext authCtx) throws ScimException
	{
		final UUID uuid = parseId(id);
		this._userService.delete(uuid, authCtx);

		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	/**
	 * Applies a SCIM PatchRequest to the user with the given ID. The trim step receives the patch
	 * operations along with the patched user, so the preparer can take into account which
	 * attributes the request changed.
	 */
	@Nonnull
	@PatchMapping("/{id}")
	public ResponseEntity<GenericScimResource> patchUser(final AuthorizationContext authCtx,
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
		final UUID uuid = parseId(id);

		// The try covers the service patch call and the trimming; a JsonProcessingException from
		// that block is logged and reported as a SCIM server error rather than a bad request.
		try
		{
			final UserResource user = this._userService.patch(uuid, request, authCtx).asUserResource();

			return ResponseEntity.ok(trimUser(attributes, excludedAttributes,
			                                  resourcePreparer -> resourcePreparer.trimModifiedResource(user,
			                                                                                            request.getOperations())));
		} catch (final JsonProcessingException jsonProcessingException)
		{
			// The message quotes the raw path id, which is already a parsed UUID at this point,
			// since parseId ran before the try.
			final String msg = String.format("UNKNOWN - could not parse user patch request for user id %s", id);
			LOG.error("{} - message: {}", msg, jsonProcessingException.getMessage());
			throw new ServerErrorException(msg);
		}
	}

	/**
	 * Replaces the whole user with the request body. Like createUser, it passes the body through
	 * ValidUserResource, and the trim step sees both the stored result and the body; it answers
	 * 200 rather than 201.
	 */
	@Nonnull
	@PutMapping("/{id}")
	public ResponseEntity<GenericScimResource> replaceUser(final AuthorizationContext authCtx,
	                                                       @PathVariable("id") final String id,
	                                                       @RequestBody UserResource user,
	                                                       @RequestParam(value = "attributes", required = false)
	                                                       @Nullable
	                                                       final Set<String> attributes,
	                                                       @RequestParam(value = "excludedAttributes",
			                                                       required = false) @Nullable
	                                                       final Set<String> excludedAttributes)
			throws ScimException
	{
		final UUID uuid = parseId(id);
		final UserResource updatedUser = this._userService.replace(uuid, ValidUserResource.of(user), authCtx)
				.asUserResource();

		return ResponseEntity.ok(trimUser(attributes, excludedAttributes,
		                                  resourcePreparer -> resourcePreparer.trimReplacedResource(updatedUser,
		                                                                                            user)));
	}

	/**
	 * UUID.fromString rejects malformed text with IllegalArgumentException. That is mapped to a
	 * SCIM BadRequestException with scimType invalidValue, so an id such as "abc" fails before any
	 * service call.
	 */
	@Nonnull
	private UUID parseId(final String id) throws BadRequestException
	{
		try
		{
			return UUID.fromString(id);
		} catch (final IllegalArgumentException e)
		{
			throw new BadRequestException("Supplied ID is not a UUID", "invalidValue");
		}
	}

	@Nonnull
	private GenericScimResource trimUser(@Nullable final Set<String> attributes,
	                                     @Nullable final Set<String> excludedAttributes,
	                                     final Function<ResourcePreparer<UserResource>, GenericScimResource> trimFunc)
			throws BadRequestException
	{
		final UriBuilder uriBuilder = ServletUriComponentsBuilder.fromCurrentContextPath().path(SCIM_USERS_PATH);
		final ResourcePreparer<UserResource> resourcePreparer = new ResourcePreparer<>(USER_RESOURCE_TYPE_DEFINITION,
		                                                                               attributes, excludedAttributes,
		                                                                               uriBuilder.build());
		// trimFunc chooses the trim variant (retrieved, created, modified or replaced), so
		// trimUser itself stays the same for every handler.
		return trimFunc.apply(resourcePreparer);
	}
}
