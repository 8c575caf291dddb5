/*
 * Serves SCIM user operations for one tenant at a time: search, create, read, patch, replace and
 * delete. Every lookup is scoped by the tenant id taken from the authorization context. Writes
 * keep three things in step: the local profile row, the stored SCIM user resource, and the profile
 * held by the remote API service. After create, patch and replace, the field mapping service
 * republishes the mapped attributes of the changed resource; delete instead removes group
 * memberships and publishes those removals. Profile picture size is checked before anything is
 * written.
 */
package de.braretix.justimport.business.profile;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.PreconditionFailedException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.business.ToroApiService;
import de.braretix.justimport.business.model.ProfilePicture;
import de.braretix.justimport.business.model.ProfilePictureUpdate;
import de.braretix.justimport.business.model.ToroProfile;
import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.business.usergroup.UserGroupImportPublisher;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.ProfileRepository;
import de.braretix.justimport.persistence.ScimUserResourceRepository;
import de.braretix.justimport.persistence.UserGroupMemberRepository;
import de.braretix.justimport.persistence.model.DbProfile;
import de.braretix.justimport.persistence.model.DbScimUserResource;
import de.braretix.justimport.util.FilterUtils;
import de.braretix.justimport.util.PaginationUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.unit.DataSize;

import com.fasterxml.jackson.core.JsonProcessingException;

@Service
public class ScimUsersService
{
    private static final Logger LOG = LoggerFactory.getLogger(ScimUsersService.class);

    private final ProfileRepository _profileRepo;

    private final ScimUserResourceRepository _scimUserResourceRepository;

    private final UserGroupMemberRepository _groupMemberRepo;

    private final ToroApiService _toroApiService;

    private final UserGroupImportPublisher _userGroupPublisher;

    private final ScimFieldMappingService _scimFieldMappingService;

    /**
     * Read from just.import.profile.picture.max-size, 500KB when unset; Spring's DataSize counts
     * KB as 1024 bytes, so the default limit is 512000 bytes.
     */
    private final DataSize _maxProfilePictureSize;

    @Autowired
    public ScimUsersService(
        final ProfileRepository profileRepo,
        final ScimUserResourceRepository scimUserResourceRepository,
        final UserGroupMemberRepository groupMemberRepo,
        final ToroApiService toroApiService,
        final UserGroupImportPublisher userGroupPublisher,
        final ScimFieldMappingService scimFieldMappingService,
        @Value("${just.import.profile.picture.max-size:500KB}") final DataSize maxProfilePictureSize
    )
    {
        _profileRepo = profileRepo;
        _scimUserResourceRepository = scimUserResourceRepository;
        _groupMemberRepo = groupMemberRepo;
        _toroApiService = toroApiService;
        _userGroupPublisher = userGroupPublisher;
        _scimFieldMappingService = scimFieldMappingService;
        _maxProfilePictureSize = maxProfilePictureSize;
    }

    /**
     * A missing or blank filter returns a page of all the tenant's resources; otherwise the filter
     * string is parsed, and Filter.fromString throws ScimException on bad syntax before any query
     * runs.
     */
    public Page<ValidUserResource> find(final SearchRequest searchRequest, final AuthorizationContext authCtx) throws ScimException
    {
        TenantId tenantId = authCtx.tenantId();
        String filter = searchRequest.getFilter();
        Pageable pageRequest = PaginationUtils.getUserPageRequest(searchRequest);
        if (filter == null || filter.isBlank())
        {
            return _scimUserResourceRepository
                .allByTenantId(tenantId, pageRequest)
                .map(DbScimUserResource::getUserResource);
        }
        else
        {
            return findByFilter(Filter.fromString(filter), pageRequest, authCtx);
        }
    }

    private Page<ValidUserResource> findByFilter(final Filter filter, final Pageable pageRequest, final AuthorizationContext authCtx)
        throws ScimException
    {
        // Validation runs first, so filter shapes FilterUtils rejects never reach the switch
        // below.
        FilterUtils.validateFilter(filter);
        String comparisonValue = FilterUtils.getFilterComparisonValue(filter);
        Path attributePath = FilterUtils.requireAttributePath(filter.getAttributePath());
        // Turns the SCIM path into the repository's separator form, for example name.givenName
        // becomes name|givenName.
        String attr = toRepositoryJsonPath(attributePath);
        UUID tenantId = authCtx.tenantId().getId();

        // Map the filter to one of the repository query methods; other filter types are rejected.
        Page<DbScimUserResource> result;
        switch (filter.getFilterType())
        {
            // Every comparing filter needs a value and requireNonNull throws NullPointerException
            // when there is none; only PRESENT goes without one.
            case EQUAL -> result = _scimUserResourceRepository.findBy(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case NOT_EQUAL -> result = _scimUserResourceRepository.findByNot(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case CONTAINS -> result = _scimUserResourceRepository.findByContains(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case STARTS_WITH -> result = _scimUserResourceRepository.findByStartsWith(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case ENDS_WITH -> result = _scimUserResourceRepository.findByEndsWith(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case LESS_THAN -> result = _scimUserResourceRepository.findByLessThan(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case LESS_OR_EQUAL -> result = _scimUserResourceRepository.findByLessOrEqual(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case GREATER_THAN -> result = _scimUserResourceRepository.findByGreaterThan(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case GREATER_OR_EQUAL -> result = _scimUserResourceRepository.findByGreaterOrEqual(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
            case PRESENT -> result = _scimUserResourceRepository.findByPresent(tenantId, attr, pageRequest);
            default -> throw new NotImplementedException("Filter type " + filter.getFilterType() + " is not supported");
        }
        return result.map(DbScimUserResource::getUserResource);
    }

    @Transactional
    public ValidUserResource create(final ValidUserResource user, final AuthorizationContext authCtx)
        throws ResourceConflictException, PreconditionFailedException, ServerErrorException, BadRequestException
    {
        TenantId tenantId = authCtx.tenantId();
        // Checks run cheapest first and before any write: picture size, then a clash on userName,
        // then a clash on external id within the tenant.
        validateProfilePictureSize(user);
        Optional<DbScimUserResource> resourceByUserName = _scimUserResourceRepository.byTenantIdAndUserName(tenantId, user.getUserName());
        if (resourceByUserName.isPresent())
        {
            throw new ResourceConflictException("User with this userName already exists");
        }

        Optional<DbScimUserResource> resourceByExternalId = _scimUserResourceRepository.byTenantIdAndExternalId(tenantId, user.getExternalId());
        if (resourceByExternalId.isPresent())
        {
            throw new ResourceConflictException("User with this external ID already exists");
        }

        LOG.debug("Attempting to create user in toro: {}", user);

        // The remote service creates the profile first; the uuid from its answer becomes the SCIM
        // id set on the user and the key of the local rows.
        ToroProfile toroProfile = _toroApiService.createProfile(user, tenantId);
        DbProfile dbProfile = DbProfile.toDbProfile(toroProfile);
        UUID profileUid = dbProfile.getUuid();
        user.setId(profileUid.toString());
        _profileRepo.save(dbProfile);

        // A resource row may already exist for this uuid and tenant; it then receives the new user
        // content instead of a second row being saved.
        DbScimUserResource persistedResource = _scimUserResourceRepository
            .findByProfileIdAndTenantId(profileUid, tenantId.getId())
            .map(existing -> {
                existing.setUserResource(user);
                return existing;
            })
            .orElseGet(() -> _scimUserResourceRepository.save(new DbScimUserResource(profileUid, tenantId, user)));
        // Uses the tenant's latest stored mapping, so nothing is published when the tenant has
        // none.
        _scimFieldMappingService.importProfileAttributes(persistedResource);

        return persistedResource.getUserResource();
    }

    public ValidUserResource byId(final UUID profileUid, final AuthorizationContext authCtx)
        throws ResourceNotFoundException
    {
        TenantId tenantId = authCtx.tenantId();
        // Both the profile row and the resource row must exist; either one missing yields the same
        // not-found error.
        _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
        DbScimUserResource resource = _scimUserResourceRepository.byTenantIdAndProfileId(tenantId, profileUid)
            .orElseThrow(() -> userNotFound(profileUid));
        return resource.getUserResource();
    }

    @Transactional
    public ValidUserResource patch(final UUID profileUid, final PatchRequest patch, final AuthorizationContext authCtx)
        throws ScimException, JsonProcessingException
    {
        TenantId tenantId = authCtx.tenantId();
        // Both rows are fetched before the check so a missing profile or a missing resource gives
        // the same not-found error.
        @Nullable DbScimUserResource dbResource = _scimUserResourceRepository.byTenantIdAndProfileIdForUpdate(tenantId, profileUid).orElse(null);
        @Nullable DbProfile profile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElse(null);

        if (dbResource == null || profile == null)
        {
            throw userNotFound(profileUid);
        }

        ValidUserResource patchedResource = ValidUserResource.patch(dbResource.getUserResource(), patch);
        // The size check runs on the patched result because a patch can add or change the picture;
        // a failure here happens before anything is saved.
        validateProfilePictureSize(patchedResource);
        dbResource.setUserResource(patchedResource);
        DbScimUserResource persistedPatchedResource = _scimUserResourceRepository.save(dbResource);

        // The remote replace gets the patched resource, and its returned profile is what
        // overwrites the local profile row.
        ToroProfile toroProfile = _toroApiService.replaceProfile(profile.getProfileId(), patchedResource, tenantId);

        _profileRepo.save(DbProfile.toDbProfile(toroProfile));
        _scimFieldMappingService.importProfileAttributes(persistedPatchedResource);

        return persistedPatchedResource.getUserResource();
    }

    @Transactional
    public ValidUserResource replace(
        final UUID profileUid,
        final ValidUserResource user,
        final AuthorizationContext authCtx
    )
        throws ResourceNotFoundException, BadRequestException
    {
        TenantId tenantId = authCtx.tenantId();
        validateProfilePictureSize(user);
        DbScimUserResource foundResource = _scimUserResourceRepository.byTenantIdAndProfileIdForUpdate(tenantId, profileUid)
            .orElseThrow(() -> userNotFound(profileUid));
        DbProfile foundProfile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
        
        // Unlike patch, the local profile is built from the request itself, carrying over the
        // found row's id together with the uuid.
        DbProfile dbProfile = DbProfile.toDbProfile(foundProfile.getId(), profileUid, user, tenantId);
        DbProfile persistedProfile = _profileRepo.save(dbProfile);
        // The id is forced to the uuid from the call, so stored and returned content carry that id
        // whatever the request body held.
        user.setId(profileUid.toString());
        foundResource.setUserResource(user);
        _scimUserResourceRepository.save(foundResource);
        // The profile returned by the remote replace is not used; the local row already holds the
        // request's data.
        _toroApiService.replaceProfile(persistedProfile.getProfileId(), user, tenantId);
        _scimFieldMappingService.importProfileAttributes(foundResource);
        // Returns the request object itself, now with its id set, rather than reloading the stored
        // resource.
        return user;
    }

    @Transactional
    public void delete(final UUID profileUid, final AuthorizationContext authCtx) throws ResourceNotFoundException
    {
        TenantId tenantId = authCtx.tenantId();
        DbProfile profile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
        _scimUserResourceRepository.byTenantIdAndProfileId(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
        // The delete returns the removed membership rows; their group ids are kept so group
        // consumers can be told after the profile is gone.
        List<UserGroupId> groupIdsMemberWasRemovedFrom = _groupMemberRepo
            .deleteAllById_ProfileId(profileUid)
            .stream()
            .map(it -> new UserGroupId(it.getUserGroupId()))
            .toList();
        // A profile that was already deleted concurrently is ignored.
        try
        {
            _profileRepo.deleteByTenantIdAndUuid(tenantId, profileUid);
        }
        catch (final ObjectOptimisticLockingFailureException ex)
        {
            LOG.warn("Trying to delete profile with id {}, but was already deleted. Ignoring.", profileUid);
        }
        // The numeric row id was read before deletion, so it is still available for the remote
        // delete and the published removals.
        ProfileId profileId = ProfileId.fromLongId(profile.getId());
        _toroApiService.deleteProfile(profileId, tenantId);
        // Published even when the profile belonged to no group, in which case the list is empty.
        _userGroupPublisher.publishRemovedUserGroupMembers(groupIdsMemberWasRemovedFrom, profileId);
    }

    /**
     * Only builds the exception; callers throw it through orElseThrow or throw themselves.
     */
    private static ResourceNotFoundException userNotFound(final UUID id)
    {
        return new ResourceNotFoundException(String.format("User with id %s not found", id));
    }

    private void validateProfilePictureSize(final ValidUserResource user) throws BadRequestException
    {
        ProfilePictureUpdate profilePictureUpdate = user.getProfilePictureUpdate();
        ProfilePicture profilePicture = profilePictureUpdate == null ? null : profilePictureUpdate.picture();
        // No update or an update without a picture passes; the limit is inclusive, so with the
        // default 512000 bytes passes and 512001 is rejected.
        if (profilePicture != null && profilePicture.sizeInBytes() > _maxProfilePictureSize.toBytes())
        {
            throw new BadRequestException(
                String.format("Profile picture must not be larger than %d bytes", _maxProfilePictureSize.toBytes()),
                "invalidValue"
            );
        }
    }

    /**
     * Translates a SCIM attribute path to the path format used by the repository queries. For extension
     * schemas the schema URN is separated from the attribute path by {@code |}; nested attribute names are
     * separated by {@code |} as well (the filter syntax itself uses {@code .}).
     */
    private static String toRepositoryJsonPath(final Path attributePath)
    {
        String rawPath = attributePath.toString();

        if (rawPath.startsWith("urn:ietf:params:scim:schemas:extension:"))
        {
            // The URN itself contains colons, so the last colon is the one before the attribute
            // names; for example
            // urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value yields the
            // URN up to User, then |manager|value.
            int splitIndex = rawPath.lastIndexOf(':');
            String schemaUrn = rawPath.substring(0, splitIndex);
            String attributePathPart = rawPath.substring(splitIndex + 1);
            if (attributePathPart.isEmpty())
            {
                // When nothing follows the last colon, only the URN is returned, without the
                // trailing colon.
                return schemaUrn;
            }
            else
            {
                return schemaUrn + '|' + attributePathPart.replace('.', '|');
            }
        }

        // Core schema paths only swap separators, so name.givenName becomes name|givenName and
        // userName stays unchanged.
        return rawPath.replace('.', '|');
    }
}
