/*
 * Serves SCIM user search, create, read, patch, replace and delete for the tenant taken from the
 * authorization context, keeping four things in step: the profile row, the stored SCIM user
 * resource, group membership rows, and the profile held by ToroApiService. The write methods run
 * in one transaction each. After create, patch and replace, memberships derived from the
 * resource's groups are stored, diffed against existing ones where there are any, and published,
 * and the field-mapping service re-imports profile attributes for the stored resource. Search maps
 * the parsed filter's type onto one repository comparison query over a JSON path built by
 * toRepositoryJsonPath.
 */
package de.braretix.justimport.business.profile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.PreconditionFailedException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.types.Group;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.business.ToroApiService;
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
import de.braretix.justimport.persistence.model.DbUserGroupMember;
import de.braretix.justimport.persistence.model.DbUserGroupMemberId;
import de.braretix.justimport.persistence.model.ImportMethod;
import de.braretix.justimport.util.FilterUtils;
import de.braretix.justimport.util.PaginationUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScimUsersService {

  private static final Logger LOG = LoggerFactory.getLogger(ScimUsersService.class);

  private final ProfileRepository _profileRepo;
  private final ScimUserResourceRepository _scimUserResourceRepository;
  private final UserGroupMemberRepository _groupMemberRepo;
  private final ToroApiService _toroApiService;
  private final UserGroupImportPublisher _userGroupPublisher;
  private final ScimFieldMappingService _scimFieldMappingService;

  @Autowired
  public ScimUsersService(ProfileRepository profileRepo,
      ScimUserResourceRepository scimUserResourceRepository,
      UserGroupMemberRepository groupMemberRepo, ToroApiService toroApiService,
      UserGroupImportPublisher userGroupPublisher, ScimFieldMappingService scimFieldMappingService) {
    _profileRepo = profileRepo;
    _scimUserResourceRepository = scimUserResourceRepository;
    _groupMemberRepo = groupMemberRepo;
    _toroApiService = toroApiService;
    _userGroupPublisher = userGroupPublisher;
    _scimFieldMappingService = scimFieldMappingService;
  }

  @SuppressWarnings("resource")
  public Page<ValidUserResource> find(SearchRequest searchRequest, AuthorizationContext authCtx)
      throws ScimException {
    TenantId tenantId = authCtx.tenantId();
    String filter = searchRequest.getFilter();
    Pageable pageRequest = PaginationUtils.getUserPageRequest(searchRequest);
    // A missing or blank filter returns the tenant's users unfiltered in the requested page;
    // otherwise the text is parsed, and parse errors propagate as ScimException.
    if (filter != null && !filter.isBlank()) {
      return findByFilter(Filter.fromString(filter), pageRequest, authCtx);
    } else {
      return _scimUserResourceRepository.allByTenantId(tenantId, pageRequest)
          .map(DbScimUserResource::getUserResource);
    }
  }

  private Page<ValidUserResource> findByFilter(
      Filter filter,
      Pageable pageRequest,
      AuthorizationContext authCtx
  ) throws ScimException {
    // The comparison value and attribute path are read from the filter, and the path is rewritten
    // into the repository's pipe-separated form before the query is chosen.
    FilterUtils.validateFilter(filter);
    String comparisonValue = FilterUtils.getFilterComparisonValue(filter);
    String attr = toRepositoryJsonPath(FilterUtils.requireAttributePath(filter.getAttributePath()));
    var tenantId = authCtx.tenantId().getId();

    Page<DbScimUserResource> result = switch (filter.getFilterType()) {
      // Every comparison type needs a value, so a filter without one fails here with a
      // NullPointerException; only PRESENT runs without a value.
      case EQUAL -> _scimUserResourceRepository.findBy(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case NOT_EQUAL -> _scimUserResourceRepository.findByNot(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case CONTAINS -> _scimUserResourceRepository.findByContains(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case STARTS_WITH -> _scimUserResourceRepository.findByStartsWith(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case ENDS_WITH -> _scimUserResourceRepository.findByEndsWith(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case LESS_THAN -> _scimUserResourceRepository.findByLessThan(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case LESS_OR_EQUAL -> _scimUserResourceRepository.findByLessOrEqual(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case GREATER_THAN -> _scimUserResourceRepository.findByGreaterThan(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case GREATER_OR_EQUAL -> _scimUserResourceRepository.findByGreaterOrEqual(tenantId, attr, Objects.requireNonNull(comparisonValue), pageRequest);
      case PRESENT -> _scimUserResourceRepository.findByPresent(tenantId, attr, pageRequest);
      // Any filter type not listed above is rejected with NotImplementedException.
      default -> throw new NotImplementedException("Filter type " + filter.getFilterType() + " is not supported");
    };

    return result.map(DbScimUserResource::getUserResource);
  }

  /**
   * userName and then externalId are checked for conflicts within the tenant before anything is
   * created, so a duplicate never reaches the external profile service.
   */
  @Transactional
  public ValidUserResource create(
      final ValidUserResource user,
      final AuthorizationContext authCtx) throws ResourceConflictException, PreconditionFailedException, ServerErrorException {
    final var tenantId = authCtx.tenantId();
    final var resourceByUserName = _scimUserResourceRepository.byTenantIdAndUserName(tenantId, user.getUserName());
    if (resourceByUserName.isPresent()) {
      throw new ResourceConflictException("User with this userName already exists");
    }
    final var resourceByExternalId = _scimUserResourceRepository.byTenantIdAndExternalId(tenantId, user.getExternalId());
    if (resourceByExternalId.isPresent()) {
      throw new ResourceConflictException("User with this external ID already exists");
    }

    LOG.debug("Attempting to create user in toro: {}", user);
    // The external profile is created first; its converted row supplies the uuid that becomes the
    // SCIM id of the returned resource.
    final var toroProfile = _toroApiService.createProfile(user, tenantId);
    final var dbProfile = DbProfile.toDbProfile(toroProfile);
    final var profileUid = dbProfile.getUuid();
    user.setId(profileUid.toString());

    _profileRepo.save(dbProfile);
    // An existing resource row for this uuid and tenant gets the new user resource set in place
    // with no explicit save; otherwise a new row is saved.
    final var persistedResource = _scimUserResourceRepository.findByProfileIdAndTenantId(profileUid, tenantId.getId())
        .map(existing -> {
          existing.setUserResource(user);
          return existing;
        })
        .orElseGet(() -> _scimUserResourceRepository.save(new DbScimUserResource(profileUid, tenantId, user)));
    // Null means the resource has no groups attribute, and then no memberships are stored or
    // published; an empty group list stores and publishes an empty list.
    final @Nullable List<DbUserGroupMember> memberships = getGroupsMemberships(profileUid, user);
    if (memberships != null) {
      _groupMemberRepo.saveAll(memberships);
      publishAddedUserGroupMemberships(toroProfile.id(), memberships);
    }

    _scimFieldMappingService.importProfileAttributes(persistedResource);
    return persistedResource.getUserResource();
  }

  public ValidUserResource byId(UUID profileUid, AuthorizationContext authCtx)
      throws ResourceNotFoundException {
    final var tenantId = authCtx.tenantId();
    // Both the profile row and the resource row must exist; either one missing yields the same
    // not-found error.
    _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
    return _scimUserResourceRepository.byTenantIdAndProfileId(tenantId, profileUid)
        .orElseThrow(() -> userNotFound(profileUid) )
        .getUserResource();
  }

  @Transactional
  public ValidUserResource patch(
      UUID profileUid,
      PatchRequest patch,
      AuthorizationContext authCtx
  ) throws ScimException, JsonProcessingException {
    final var tenantId = authCtx.tenantId();
    // The resource is read through the for-update query; a missing resource or profile is only
    // reported after both lookups, in the else branch.
    final var dbResource = _scimUserResourceRepository.byTenantIdAndProfileIdForUpdate(tenantId, profileUid).orElse(null);
    final var profile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElse(null);

    if (dbResource != null && profile != null) {
      // The patch is applied to the stored resource, and the patched result is what gets saved,
      // sent to the external service and used for memberships.
      final var patchedResource = ValidUserResource.patch(dbResource.getUserResource(), patch);
      dbResource.setUserResource(patchedResource);

      final var persistedPatchedResource = _scimUserResourceRepository.save(dbResource);

      final var toroProfile = _toroApiService.replaceProfile(profile.getProfileId(), patchedResource, tenantId);
      // The profile row saved here is rebuilt from the external service's response, not from the
      // local resource.
      final var persistedProfile = _profileRepo.save(DbProfile.toDbProfile(toroProfile));
      final var originalMemberships = _groupMemberRepo.findAllById_ProfileId(persistedProfile.getUuid());
      // If the patched resource has no groups attribute this is null and existing memberships are
      // left unchanged.
      final var patchedMemberships = getGroupsMemberships(persistedProfile.getUuid(), patchedResource);

      patchAndPublishMemberships(persistedProfile.getProfileId(), originalMemberships, patchedMemberships);

      _scimFieldMappingService.importProfileAttributes(persistedPatchedResource);

      return persistedPatchedResource.getUserResource();
    } else {
      throw userNotFound(profileUid);
    }
  }

  @Transactional
  public ValidUserResource replace(
      UUID profileUid,
      ValidUserResource user,
      AuthorizationContext authCtx) throws ResourceNotFoundException {
    final var tenantId = authCtx.tenantId();
    final var foundResource =
        _scimUserResourceRepository.byTenantIdAndProfileIdForUpdate(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
    final var foundProfile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));

    // The rebuilt profile keeps the existing row id and the path uuid but takes every other value
    // from the incoming user.
    final var dbProfile = DbProfile.toDbProfile(foundProfile.getId(), profileUid, user, tenantId);
    final var originalMemberships = _groupMemberRepo.findAllById_ProfileId(profileUid);
    final var updatedMemberships = getGroupsMemberships(profileUid, user);

    final var persistedProfile = _profileRepo.save(dbProfile);

    // The id always becomes the path uuid, whatever the request body carried.
    user.setId(profileUid.toString());
    foundResource.setUserResource(user);
    _scimUserResourceRepository.save(foundResource);

    patchAndPublishMemberships(persistedProfile.getProfileId(), originalMemberships, updatedMemberships);
    // The external profile is replaced after the local saves; its returned profile is not used,
    // unlike in patch.
    _toroApiService.replaceProfile(persistedProfile.getProfileId(), user, tenantId);

    _scimFieldMappingService.importProfileAttributes(foundResource);

    // The incoming object itself is returned, with its id set above.
    return user;
  }

  @Transactional
  public void delete(
      UUID profileUid,
      AuthorizationContext authCtx
  ) throws ResourceNotFoundException {
    final var tenantId = authCtx.tenantId();
    final var profile = _profileRepo.findByTenantIdAndUuid(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid));
    _scimUserResourceRepository.byTenantIdAndProfileId(tenantId, profileUid).orElseThrow(() -> userNotFound(profileUid) );
    // Memberships are deleted before the profile, and the ids of the affected groups are kept for
    // the removal event sent at the end.
    final var groupIdsMemberWasRemovedFrom =
        _groupMemberRepo.deleteAllById_ProfileId(profileUid)
            .stream()
            .map(it -> new UserGroupId(it.getUserGroupId()))
            .toList();
    try {
      _profileRepo.deleteByTenantIdAndUuid(tenantId, profileUid);
    } catch (ObjectOptimisticLockingFailureException e) {
      LOG.warn("Trying to delete profile with id {}, but was already deleted. Ignoring.", profileUid);
    }
    // The numeric id comes from the profile loaded before the deletion.
    final var profileId = ProfileId.fromLongId(profile.getId());
    _toroApiService.deleteProfile(profileId, tenantId);

    _userGroupPublisher.publishRemovedUserGroupMembers(groupIdsMemberWasRemovedFrom, profileId);
  }

  private void patchAndPublishMemberships(
      ProfileId profileId,
      Collection<DbUserGroupMember> originalMemberships,
      @Nullable Collection<DbUserGroupMember> updatedMemberships) {
    // Null stands for a resource without a groups attribute, so nothing is deleted, saved or
    // published.
    if (updatedMemberships == null) {
      return;
    }

    // removeAll keeps the elements of the first collection that are not in the second, using
    // equals; for original {A, B} and updated {B, C}, A is removed and C is added, and B is left
    // untouched.
    final var removedMemberships = CollectionUtils.removeAll(originalMemberships, updatedMemberships)
        .stream()
        .map(DbUserGroupMember::getId)
        .toList();
    final var addedMemberships = CollectionUtils.removeAll(updatedMemberships, originalMemberships);

    _groupMemberRepo.deleteAllById(removedMemberships);
    _groupMemberRepo.saveAll(addedMemberships);

    publishRemovedUserGroupMemberships(profileId, removedMemberships);
    publishAddedUserGroupMemberships(profileId, addedMemberships);
  }

  /**
   * Each group value must parse as a UUID, otherwise UUID.fromString throws
   * IllegalArgumentException; every membership gets its own current timestamp and the SCIM import
   * method.
   */
  private static @Nullable List<DbUserGroupMember> getGroupsMemberships(UUID profileUid, ValidUserResource user) {
    final var groups = user.asUserResource().getGroups();
    return groups == null ? null : groups.stream()
        .map(group -> new DbUserGroupMember(
            new DbUserGroupMemberId(profileUid, UUID.fromString(group.getValue())),
            Instant.now(),
            ImportMethod.SCIM
        ))
        .toList();
  }

  private static ResourceNotFoundException userNotFound(UUID id) {
    return new ResourceNotFoundException(String.format("User with id %s not found", id));
  }

  private static String toRepositoryJsonPath(Path attributePath) {
    String rawPath = attributePath.toString();

    // Extension attributes are split at the last colon, so only the attribute part has its dots
    // turned into pipes; for
    // "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:employeeNumber" the result is
    // the URN up to "User", then "|employeeNumber", with the dot in "2.0" kept.
    if (rawPath.startsWith("urn:ietf:params:scim:schemas:extension:")) {
      int splitIndex = rawPath.lastIndexOf(':');
      String schemaUrn = rawPath.substring(0, splitIndex);
      String attributePathPart = rawPath.substring(splitIndex + 1);

      if (attributePathPart.isEmpty()) {
        // A path ending in a colon leaves an empty attribute part and maps to the schema URN
        // alone.
        return schemaUrn;
      } else {
        return schemaUrn + "|" + attributePathPart.replace('.', '|');
      }
    }

    // Core attributes only swap dots for pipes, so "name.givenName" becomes "name|givenName".
    return rawPath.replace('.', '|');
  }

  private void publishAddedUserGroupMemberships(
      ProfileId profileId,
      Collection<DbUserGroupMember> addedMemberships) {
    // The event is published even when the list is empty.
    _userGroupPublisher.publishAddedUserGroupMembers(
        addedMemberships.stream().map(m -> new UserGroupId(m.getUserGroupId())).toList(),
        profileId
    );
  }

  private void publishRemovedUserGroupMemberships(
      ProfileId profileId,
      List<DbUserGroupMemberId> removedMemberships) {
    // Only the group id of each removed membership id is sent, together with the profile id.
    _userGroupPublisher.publishRemovedUserGroupMembers(
        removedMemberships.stream().map(m -> new UserGroupId(m.getUserGroupId())).toList(),
        profileId
    );
  }
}
