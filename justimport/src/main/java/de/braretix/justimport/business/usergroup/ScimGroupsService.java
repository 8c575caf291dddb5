/*
 * Serves SCIM requests on a tenant's user groups: paged search, lookup by id, create, full
 * replace, patch and delete. Every write keeps two stores in step: the local group and member
 * tables through the repositories, and the remote group through PeopleApiService, which gets the
 * group name and the members as ProfileIds. Member ids in SCIM payloads are profile UUIDs, and any
 * to be added are checked against the profile repository before anything is written. Helpers
 * called inside lambdas wrap checked SCIM errors in LoopBreakingException, and
 * getMemberChangesFromPatchRequest unwraps them into the original ScimException.
 */
package de.braretix.justimport.business.usergroup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.ErrorResponse;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;

import de.braretix.justimport.auth.AuthorizationContext;
import de.braretix.justimport.business.PeopleApiService;
import de.braretix.justimport.business.model.ChangedMembers;
import de.braretix.justimport.business.model.PeopleGroup;
import de.braretix.justimport.business.model.ScimUserGroupMember;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.exceptions.LoopBreakingException;
import de.braretix.justimport.persistence.ProfileRepository;
import de.braretix.justimport.persistence.UserGroupMemberRepository;
import de.braretix.justimport.persistence.UserGroupRepository;
import de.braretix.justimport.persistence.model.DbProfile;
import de.braretix.justimport.persistence.model.DbUserGroup;
import de.braretix.justimport.persistence.model.DbUserGroupMember;
import de.braretix.justimport.persistence.model.DbUserGroupMemberId;
import de.braretix.justimport.persistence.model.ImportMethod;
import de.braretix.justimport.util.FilterUtils;
import de.braretix.justimport.util.PaginationUtils;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Service
public class ScimGroupsService {

  private static final Logger LOG = LoggerFactory.getLogger(ScimGroupsService.class);
  private final PeopleApiService _peopleApiService;
  private final ProfileRepository _profileRepo;
  private final UserGroupRepository _groupRepo;
  private final UserGroupMemberRepository _groupMemberRepo;
  /**
   * Used only by patchGroup to read the patched JSON back into a typed GroupResource.
   */
  private final JsonMapper _mapper;

  @Autowired
  public ScimGroupsService(
      final PeopleApiService peopleApiService,
      final ProfileRepository profileRepo,
      final UserGroupRepository groupRepo,
      final UserGroupMemberRepository groupMemberRepo,
      final JsonMapper mapper) {
    _peopleApiService = peopleApiService;
    _profileRepo = profileRepo;
    _groupRepo = groupRepo;
    _groupMemberRepo = groupMemberRepo;
    _mapper = mapper;
  }

  /**
   * A non-blank filter goes through findByFilter; otherwise every group of the tenant is paged.
   * Either way the page request comes from PaginationUtils and members are attached by
   * toGroupResources.
   */
  public Page<GroupResource> find(
      final SearchRequest searchRequest,
      final AuthorizationContext authCtx)
      throws ScimException {
    final var tenantId = authCtx.tenantId();
    final var filter = searchRequest.getFilter();
    final var pageRequest = PaginationUtils.getGroupPageRequest(searchRequest);

    // Both a null and a blank filter string mean no filtering, so the request lists the whole
    // tenant.
    if (filter != null && !filter.isBlank()) {
      return toGroupResources(findByFilter(Filter.fromString(filter), pageRequest, authCtx));
    }

    return toGroupResources(_groupRepo.allByTenantId(tenantId, pageRequest));
  }

  /**
   * Validates the filter and accepts only displayName as attribute, then maps each comparison type
   * to a repository query on the group name within the caller's tenant.
   */
  private Page<DbUserGroup> findByFilter(
      final Filter filter,
      final Pageable pageRequest,
      final AuthorizationContext authCtx)
      throws ScimException {
    FilterUtils.validateFilter(filter);

    // May be null, so each name query below wraps it in Objects.requireNonNull, which throws
    // NullPointerException for a filter without a value.
    final var comparisonValue = FilterUtils.getFilterComparisonValue(filter);
    final var attributePath =
        FilterUtils.requireAttributePath(filter.getAttributePath());
    if (!isDisplayNameAttribute(attributePath)) {
      throw new NotImplementedException(
          "Only the displayName attribute is supported for group filters");
    }

    // The name queries take the raw tenant UUID, while allByTenantId takes the TenantId itself.
    final var tenantId = authCtx.tenantId().getId();

    return switch (filter.getFilterType()) {
      case EQUAL -> _groupRepo.findByTenantIdAndNameIgnoreCase(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case NOT_EQUAL -> _groupRepo.findByTenantIdAndNameNotIgnoreCase(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case CONTAINS -> _groupRepo.findByTenantIdAndNameContainingIgnoreCase(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case STARTS_WITH -> _groupRepo.findByTenantIdAndNameStartingWithIgnoreCase(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case ENDS_WITH -> _groupRepo.findByTenantIdAndNameEndingWithIgnoreCase(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case LESS_THAN -> _groupRepo.findByTenantIdAndNameLessThan(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case LESS_OR_EQUAL -> _groupRepo.findByTenantIdAndNameLessThanEqual(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case GREATER_THAN -> _groupRepo.findByTenantIdAndNameGreaterThan(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      case GREATER_OR_EQUAL -> _groupRepo.findByTenantIdAndNameGreaterThanEqual(
          tenantId,
          Objects.requireNonNull(comparisonValue),
          pageRequest);
      // A presence filter on displayName matches every group of the tenant, so it returns the same
      // page as an unfiltered search.
      case PRESENT -> _groupRepo.allByTenantId(authCtx.tenantId(), pageRequest);
      // Any filter type not listed above, such as a logical combination, is rejected here.
      default -> throw new NotImplementedException(
          String.format("Filter type %s is not supported", filter.getFilterType()));
    };
  }

  /**
   * Loads the members of all groups on the page in a single repository call keyed by group id; a
   * group with no member rows gets an empty list.
   */
  private Page<GroupResource> toGroupResources(final Page<DbUserGroup> groups) {
    final var membersByGroup = _groupMemberRepo.findAllGroupedByUserGroupId(groups.getContent()
        .stream()
        .map(DbUserGroup::getGroupId)
        .toList());
    return groups.map(group -> toGroupResource(group, membersByGroup.getOrDefault(group.getGroupId(), List.of())));
  }

  /**
   * Compares the path's string form case-insensitively, so "displayname" is accepted as well.
   */
  private static boolean isDisplayNameAttribute(final Path attributePath) {
    return "displayName".equalsIgnoreCase(attributePath.toString());
  }

  /**
   * The lookup is scoped to the caller's tenant, so an id belonging to another tenant is reported
   * as not found.
   */
  public GroupResource byId(
      final UserGroupId groupId,
      final AuthorizationContext authCtx) throws ResourceNotFoundException {
    final var tenantId = authCtx.tenantId();
    final var group = _groupRepo.findByIdAndTenantId(groupId.getId(), tenantId);
    if (group.isEmpty()) {
      throw groupNotFound(groupId.getId());
    }
    final var members = _groupMemberRepo.findAllById_UserGroupId(group.get().getId());
    return toGroupResource(group.get(), members);

  }

  /**
   * Rejects a duplicate name, checks that every member profile exists, creates the group remotely
   * first, then stores the group and its members locally from the remote result.
   */
  @Transactional
  public GroupResource create(
      final GroupResource group,
      final AuthorizationContext authCtx)
      throws ScimException {
    final var tenantId = authCtx.tenantId();
    final var name = group.getDisplayName();
    // The name check ignores case, so "Admins" conflicts with an existing "admins".
    if (_groupRepo.findByTenantIdAndNameIgnoreCase(tenantId, name).isPresent()) {
      throw new ResourceConflictException("A group with this name already exists");
    }
    final var groupId = UserGroupId.random();
    final var memberIds = getMemberIds(group);
    // Set.copyOf drops repeated UUIDs, so a member listed twice is not counted as missing.
    checkAllMembersExist(groupId, Set.copyOf(memberIds));
    // Profiles not found would be left out, but the check above has already ensured all exist.
    final var memberProfileIds = getProfileIds(memberIds);

    final var createdGroup = _peopleApiService.createGroup(groupId, name, memberProfileIds, tenantId);

    final var dbGroup = toDbGroup(createdGroup);
    final var persistedGroup = _groupRepo.save(dbGroup);
    // Member rows use the id of the group returned by the remote service.
    final var persistedMembers = saveMembers(createdGroup.id(), memberIds);
    LOG.info("Group with id {} created", dbGroup.getGroupId());
    return toGroupResource(persistedGroup, persistedMembers);
  }

  /**
   * The group is deleted remotely before the local row is removed; an unknown id fails before
   * either call.
   */
  @Transactional
  public void delete(final UserGroupId groupId, final AuthorizationContext authCtx) throws ScimException {
    final var tenantId = authCtx.tenantId();
    final var group = _groupRepo.findByIdAndTenantId(groupId.getId(), tenantId)
        .orElseThrow(() -> groupNotFound(groupId.getId()));
    _peopleApiService.deleteGroup(groupId, tenantId);
    _groupRepo.delete(group);
  }

  /**
   * Works in steps: load the group and its current member rows, derive the membership delta from
   * member operations, check that added profiles exist, apply the whole patch to get the new name,
   * apply the delta to the member table, then push the full name and member list to the remote
   * service.
   */
  @Transactional
  public GroupResource patch(
      final UserGroupId groupId,
      final PatchRequest patch,
      final AuthorizationContext authCtx) throws ScimException, JacksonException {
    final var tenantId = authCtx.tenantId();
    LOG.info("Patching group {} in tenant {}", groupId, tenantId);
    final var dbGroup = _groupRepo.findByIdAndTenantId(groupId.getId(), tenantId)
        .orElseThrow(() -> {
          LOG.info("No group for id {} and tenantId {} found", groupId, tenantId);
          return groupNotFound(groupId.getId());
        });
    // The composite ids pair profile and group; getMembers builds ids with the same group id so
    // the set differences later compare matching values.
    final var existingMembers = _groupMemberRepo.findAllById_UserGroupId(groupId.getId());
    final var existingMemberIds = existingMembers.stream()
        .map(DbUserGroupMember::getId)
        .collect(Collectors.toSet());

    final var changedMembers = getMemberChangesFromPatchRequest(patch, groupId, existingMemberIds);

    // Only additions are checked; removals need no existing profile.
    checkAllMembersExist(groupId, toProfileIds(changedMembers.added()));

    // The patch is applied to a copy that includes the members, but only the display name is taken
    // from the result; member rows are changed by patchMembers.
    final var persistedGroup = patchGroup(dbGroup, patch, existingMembers);
    final var patchedMembers = patchMembers(groupId, changedMembers);

    // The remote service needs ProfileIds, so the stored profile UUIDs are resolved through the
    // profile repository.
    final var patchedMemberProfileIds = getProfileIdsFromMembers(patchedMembers);
    _peopleApiService.replaceGroup(groupId, persistedGroup.getName(), patchedMemberProfileIds, authCtx.tenantId());
    LOG.info("Group {} in tenant {} patched", groupId, tenantId);
    return toGroupResource(persistedGroup, patchedMembers);
  }

  /**
   * Replaces the name and the entire member list: all existing member rows are deleted and
   * recreated from the request before the remote group is replaced.
   */
  @Transactional
  public GroupResource replace(
      final UserGroupId groupId,
      final GroupResource group,
      final AuthorizationContext authCtx) throws ScimException {
    final var tenantId = authCtx.tenantId();
    LOG.info("Replacing group {} with groupId {} in tenant {}", group.getId(), groupId, tenantId);

    final var existingGroup = _groupRepo.findByIdAndTenantId(groupId.getId(), tenantId);
    if (existingGroup.isEmpty()) {
      LOG.info("No group for id {} and tenantId {} found", groupId, tenantId);
      throw groupNotFound(groupId.getId());
    }

    final var memberIds = getMemberIds(group);
    checkAllMembersExist(groupId, Set.copyOf(memberIds));
    final var memberProfileIds = getProfileIds(memberIds);

    // Always builds a new row for the path's groupId, ignoring any id inside the request body.
    final var dbGroup = toDbGroup(groupId, tenantId.getId(), group);
    final var persistedGroup = _groupRepo.save(dbGroup);
    final var persistedMembers = replaceMembers(groupId, memberIds);
    _peopleApiService.replaceGroup(groupId, group.getDisplayName(), memberProfileIds, tenantId);
    LOG.info("Group {} in tenant {} replaced", groupId, tenantId);
    return toGroupResource(persistedGroup, persistedMembers);
  }

  private @NonNull Set<ProfileId> getProfileIdsFromMembers(final List<DbUserGroupMember> members) {
    final var memberUUIDs = members.stream()
        .map(member -> member.getId().getProfileId())
        .toList();
    return getProfileIds(memberUUIDs);
  }

  /**
   * Loads the profiles by UUID and builds each ProfileId from the profile's own id; UUIDs without
   * a profile are silently dropped from the result.
   */
  private @NonNull Set<ProfileId> getProfileIds(final List<UUID> memberIds) {
    return _profileRepo.findAllById(memberIds)
        .stream()
        .map(profile -> ProfileId.fromLongId(profile.getId()))
        .collect(Collectors.toSet());
  }

  /**
   * Compares the requested set with the UUIDs of the profiles actually found. For example,
   * requesting {a, b, c} when only a and c exist gives sizes 3 and 2 and the missing set {b},
   * which fails the request with an invalid value error. An empty set always passes.
   */
  private void checkAllMembersExist(final UserGroupId groupId, final Set<UUID> memberIds) throws BadRequestException {
    final var verifiedMemberIds = _profileRepo.findAllById(memberIds)
        .stream()
        .map(DbProfile::getUuid)
        .collect(Collectors.toSet());
    if (memberIds.size() != verifiedMemberIds.size()) {
      final var missingProfileIds = Sets.difference(Set.copyOf(memberIds), verifiedMemberIds);
      // A differing size alone does not fail; only requested ids that were not found do.
      if (!missingProfileIds.isEmpty()) {
        final var errorMsg = String.format("Some members that should be added to group %s do not exist. Missing profiles: %s",
            groupId, missingProfileIds);
        LOG.error(errorMsg);
        throw BadRequestException.invalidValue(errorMsg);
      }
    }
  }

  /**
   * Rebuilds the SCIM view of the stored group, applies the patch operations to its generic JSON
   * form, reads the result back as a GroupResource and saves a new row with the same group and
   * tenant ids.
   */
  private @NonNull DbUserGroup patchGroup(
      final DbUserGroup group,
      final PatchRequest patch,
      final List<DbUserGroupMember> existingMembers) throws ScimException {
    final GroupResource groupResource = toGroupResource(group, existingMembers);
    final GenericScimResource genericScimResource = groupResource.asGenericScimResource();
    patch.apply(genericScimResource);
    // The patched state exists only as an ObjectNode, so it is serialized and re-read to get the
    // typed display name.
    final GroupResource patchedGroupResource =
        _mapper.readValue(genericScimResource.getObjectNode().toString(), GroupResource.class);
    // toDbGroup stamps the current time and SCIM import method, so every patch rewrites those
    // fields.
    return _groupRepo.save(
        toDbGroup(
            group.getGroupId(),
            group.getTenantId(),
            patchedGroupResource));
  }

  /**
   * The added and removed sets are disjoint by construction, so their order does not matter; the
   * rows are reloaded afterwards so the result shows what is actually stored.
   */
  private List<DbUserGroupMember> patchMembers(final UserGroupId groupId, final ChangedMembers changedMembers) {
    addMembers(groupId, changedMembers.added());
    removeMembers(groupId, changedMembers.removed());
    return _groupMemberRepo.findAllById_UserGroupId(groupId.getId());
  }

  /**
   * Each new row records the current time and SCIM as import method; an empty set skips the save
   * call.
   */
  private void addMembers(final UserGroupId groupId, final Set<DbUserGroupMemberId> memberIdsToAdd) {
    final var membersToAdd = memberIdsToAdd.stream()
        .map(id -> new DbUserGroupMember(id, Instant.now(), ImportMethod.SCIM))
        .collect(Collectors.toSet());
    LOG.info("Adding {} members to user group {}", membersToAdd.size(), groupId);
    if (!membersToAdd.isEmpty()) {
      final List<DbUserGroupMember> persistedMembers = _groupMemberRepo.saveAll(membersToAdd);
      LOG.info("Members added to group {}: {}", groupId, persistedMembers);
    }
  }

  private void removeMembers(final UserGroupId groupId, final Set<DbUserGroupMemberId> membersToRemove) {
    LOG.info("Removing {} members from user group {}", membersToRemove.size(), groupId);
    if (!membersToRemove.isEmpty()) {
      _groupMemberRepo.deleteAllById(membersToRemove);
      LOG.info("Members removed from group {}: {}", groupId, membersToRemove);
    }
  }

  /**
   * Folds the member operations in request order into pending additions and removals. With
   * existing {A, B}, the operations add C, remove A, replace [B, D] end with added {D} and removed
   * {A, C}: the replace drops the pending C and keeps only D as new. Operations without a path are
   * skipped even if their value carries members.
   */
  @VisibleForTesting
  public ChangedMembers getMemberChangesFromPatchRequest(
      final PatchRequest patchRequest,
      final UserGroupId groupId,
      final Set<DbUserGroupMemberId> existingMembers) throws ScimException {
    final var membersToAdd = new HashSet<DbUserGroupMemberId>();
    final var membersToRemove = new HashSet<DbUserGroupMemberId>();
    // forEach cannot throw checked exceptions, so helpers throw LoopBreakingException and the
    // cause is rethrown below.
    try {
      //loop through the operations and sort out the changes to be done where replace is a special case
      patchRequest.getOperations().forEach(operation -> {
        if (!isOperationOnMembers(operation)) {
          return;
        }
        final Set<DbUserGroupMemberId> memberIds = getMembers(operation, groupId);
        //we have multiple cases to get the to-be-changed members depending on the operation type
        switch (operation.getOpType()) {
          case ADD -> {
            //members not yet in the group are added; they are no longer removed by a previous operation
            membersToAdd.addAll(Sets.difference(memberIds, existingMembers));
            membersToRemove.removeAll(memberIds);
          }
          case REMOVE -> {
            //removed members are dropped from the pending additions and marked for removal
            membersToAdd.removeAll(memberIds);
            membersToRemove.addAll(memberIds);
          }
          case REPLACE -> {
            //members in the replace operation are no longer removed by a previous operation
            membersToRemove.removeAll(memberIds);
            //all existing members that are not in the replace operation should be removed
            membersToRemove.addAll(Sets.difference(existingMembers, memberIds));
            //pending additions that are not in the replace operation are removed as well
            membersToRemove.addAll(Sets.difference(membersToAdd, memberIds));
            membersToAdd.clear();
            //all remaining members that are in the replace operation will be added
            membersToAdd.addAll(Sets.difference(memberIds, existingMembers));
          }
          default -> {
            // other operation types don't change the members
          }
        }
      });
      // After every case above, no id is in both sets.
      return new ChangedMembers(membersToAdd, membersToRemove);
    } catch (LoopBreakingException e) {
      throw e.getCause();
    }
  }

  /**
   * withoutFilters makes a path like members[value eq "x"] count as a member operation, while a
   * sub-attribute path such as members.value does not.
   */
  private boolean isOperationOnMembers(final PatchOperation patchOperation) throws LoopBreakingException {
    try {
      final var path = patchOperation.getPath();
      return path != null && path.withoutFilters().equals(Path.fromString("members"));
    } catch (BadRequestException e) {
      // The BadRequestException is carried out of the lambda and rethrown by the caller of
      // forEach.
      throw new LoopBreakingException(e);
    }
  }

  /**
   * Picks the member ids from one of three sources: a single UUID from a value filter on the path,
   * the remove member list for REMOVE without a filter, or the operation's values otherwise. Each
   * UUID is paired with this group's id.
   */
  private Set<DbUserGroupMemberId> getMembers(final PatchOperation patchOperation, final UserGroupId groupId) {
    final Path path = patchOperation.getPath();
    final List<UUID> memberIds;
    //we have to access the memberIds and therefore the member ProfileIds differently depending on the
    //provided path and op type within the patch operation.
    if (path != null && hasValueFilter(path)) {
      memberIds = getMemberIdsFromValueFilter(path);
    } else if (patchOperation.getOpType() == PatchOpType.REMOVE) {
      memberIds = getRemoveMemberIds(patchOperation);
    } else {
      memberIds = getMemberIds(patchOperation);
    }
    return memberIds.stream()
        .map(uuid -> new DbUserGroupMemberId(uuid, groupId))
        .collect(Collectors.toSet());
  }

  /**
   * A value that is not a UUID makes UUID.fromString throw IllegalArgumentException, which is not
   * wrapped.
   */
  private List<UUID> getRemoveMemberIds(final PatchOperation patchOperation) throws LoopBreakingException {
    try {
      return patchOperation.getRemoveMemberList()
          .stream()
          .map(member -> UUID.fromString(member.getValue()))
          .toList();
    } catch (BadRequestException e) {
      throw new LoopBreakingException(e);
    }
  }

  /**
   * An operation with no values yields an empty list; values that cannot be parsed become a 400
   * BadRequestException carried in LoopBreakingException.
   */
  @VisibleForTesting
  public List<UUID> getMemberIds(final PatchOperation patchOperation) throws LoopBreakingException {
    try {
      return MoreObjects.firstNonNull(
              patchOperation.getValues(ScimUserGroupMember.class),
              List.<ScimUserGroupMember>of())
          .stream()
          .map(ScimUserGroupMember::uuid)
          .toList();
    } catch (JsonProcessingException | ScimException e) {
      throw new LoopBreakingException(
          new BadRequestException(new ErrorResponse(HttpStatus.BAD_REQUEST.value()), e));
    }
  }

  /**
   * A group with no members attribute gives an empty list; every member value must be a UUID
   * string.
   */
  private static List<UUID> getMemberIds(final GroupResource group) {
    final var members = group.getMembers();
    return members == null
        ? List.of()
        : members.stream()
        .map(member -> UUID.fromString(member.getValue()))
        .toList();
  }

  /**
   * Reads only the first path element's filter, so members[value eq "<uuid>"] yields exactly that
   * one UUID; a filter without a comparison value yields none.
   */
  private List<UUID> getMemberIdsFromValueFilter(final Path path) throws LoopBreakingException {
    final var valueFilter = path.getElement(0).getValueFilter();
    try {
      final var filterValue = FilterUtils.getFilterComparisonValue(valueFilter);
      return filterValue == null
          ? List.of()
          : List.of(UUID.fromString(filterValue));
    } catch (NotImplementedException e) {
      throw new LoopBreakingException(e);
    }
  }

  /**
   * Deleting first means members left out of the request are removed and repeated replaces do not
   * stack rows.
   */
  private List<DbUserGroupMember> replaceMembers(final UserGroupId groupId, final List<UUID> memberIds) {
    _groupMemberRepo.deleteAllById_UserGroupId(groupId.getId());
    return saveMembers(groupId, memberIds);
  }

  /**
   * Each row gets the current time and SCIM as import method; saveAll returns the stored entities
   * in request order.
   */
  private List<DbUserGroupMember> saveMembers(final UserGroupId groupId, final List<UUID> memberIds) {
    final var members = memberIds.stream().map(uid -> new DbUserGroupMember(
        new DbUserGroupMemberId(
            uid,
            groupId.getId()
        ),
        Instant.now(),
        ImportMethod.SCIM
    )).toList();

    return _groupMemberRepo.saveAll(members);
  }

  private DbUserGroup toDbGroup(final UserGroupId groupId, final UUID tenantId, final GroupResource group) {
    return new DbUserGroup(
        groupId.getId(),
        group.getDisplayName(),
        tenantId,
        false,
        Instant.now(),
        ImportMethod.SCIM
    );
  }

  private DbUserGroup toDbGroup(final PeopleGroup group) {
    return new DbUserGroup(
        group.id().getId(),
        group.name(),
        group.tenantId().getId(),
        false,
        Instant.now(),
        ImportMethod.SCIM);
  }

  /**
   * Member values come from the stored profile ids; a null list leaves the members attribute unset
   * instead of empty.
   */
  private GroupResource toGroupResource(final DbUserGroup group, final @Nullable List<DbUserGroupMember> members) {
    final var resource = new GroupResource();
    resource.setDisplayName(group.getName());
    resource.setId(group.getId().toString());
    if (members != null) {
      resource.setMembers(members.stream()
          .map(member -> new Member().setValue(member.getProfileId().toString()))
          .toList());
    }

    return resource;
  }

  private static ResourceNotFoundException groupNotFound(final UUID id) {
    return new ResourceNotFoundException(
        String.format("Group with id %s not found", id));
  }

  /**
   * The size check guards getElement(0) against an empty path.
   */
  private boolean hasValueFilter(final Path path) {
    return path.size() > 0
        && path.getElement(0) != null
        && path.getElement(0).getValueFilter() != null;
  }

  /**
   * Extracts the profile UUIDs so the existence check in patch can compare them with stored
   * profiles.
   */
  private Set<UUID> toProfileIds(final Set<DbUserGroupMemberId> memberIds) {
    return memberIds.stream()
        .map(DbUserGroupMemberId::getProfileId)
        .collect(Collectors.toSet());
  }
}
