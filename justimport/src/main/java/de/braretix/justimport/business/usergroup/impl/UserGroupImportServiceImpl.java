/*
 * Runs the LDAP user group import for one tenant. For each import model it resolves the group's
 * and members' external IDs to internal IDs, creating and storing a new group mapping when none
 * exists. It then publishes the group and publishes the full member set through a cleaning refill.
 * Counts of inserted, updated, skipped and failed items accumulate in one ImportResult, partly
 * from publish callbacks. A runtime exception in one group is logged and counted, and the loop
 * moves on to the next model.
 */
package de.braretix.justimport.business.usergroup.impl;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import de.braretix.justimport.business.JustImportConfig;
import de.braretix.justimport.business.usergroup.UserGroupImportPublisher;
import de.braretix.justimport.business.usergroup.UserGroupImportService;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.domain.resolver.LdapQueryResolver;
import de.braretix.justimport.persistence.ExternalIdMappingRepository;
import de.braretix.justimport.persistence.model.ImportMethod;
import de.braretix.justimport.util.ImportResult;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserGroupImportServiceImpl implements UserGroupImportService {

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupImportServiceImpl.class);

    private final LdapQueryResolver _ldapQueryResolver;
    private final UserGroupImportPublisher _userGroupImportPublisher;
    private final ExternalIdMappingRepository _externalIdMappingRepository;
    private final ExternalSystemId _externalSystemId;
    private final Supplier<UserGroupId> _newUserGroupIdSupplier;

    @Autowired
    public UserGroupImportServiceImpl(final LdapQueryResolver ldapQueryResolver,
            final ExternalIdMappingRepository externalIdMappingRepository,
            final UserGroupImportPublisher userGroupImportPublisher,
            final JustImportConfig importConfig,
            @Autowired(required = false) @Nullable final Supplier<UserGroupId> newUserGroupIdSupplier) {
        this._ldapQueryResolver = ldapQueryResolver;
        this._externalIdMappingRepository = externalIdMappingRepository;
        this._userGroupImportPublisher = userGroupImportPublisher;
        // The supplier bean is optional; without one, every new group gets a random ID.
        this._newUserGroupIdSupplier = newUserGroupIdSupplier != null ? newUserGroupIdSupplier : UserGroupId::random;
        this._externalSystemId = new ExternalSystemId(importConfig.getExternalSystemId());
    }

    @Override
    public ImportResult importUserGroups(final TenantId tenantId) {
        final ImportResult importResult = new ImportResult();
        LOG.info("Starting import of user groups...");
        this._ldapQueryResolver.getImportModels().forEach(importModel -> {
            try {
                LOG.info("Importing user group {}", importModel);
                // One resolver per group fetches all of that group's mappings in a single
                // repository call, scoped to this tenant and this external system.
                final ExternalIdMappingResolver idMappingResolver =
                        new ExternalIdMappingResolver(importModel,
                                externalIds -> _externalIdMappingRepository.getByExternalId(tenantId, _externalSystemId,
                                        externalIds));
                final UserGroupId userGroupId = getUserGroupId(importResult, importModel.getExternalId(), tenantId,
                        idMappingResolver);
                // A failed group publish is counted as a failure, but the members are still
                // published under the same group ID.
                final boolean successfullyPublished = _userGroupImportPublisher.publishImportedUserGroup(tenantId, userGroupId,
                        importModel.getName(), ImportMethod.LDAP);
                if (!successfullyPublished) {
                    importResult.increaseFailed(ImportResult.ErrorReasons.GROUP_ERROR_ON_PUBLISH);
                }

                // Example: for members A, B and C where only A and B have profile mappings, the
                // result is {pA, pB} plus one skip and a warning for C. The null returned for C is
                // filtered out, and duplicate profiles collapse in the set.
                final ImmutableSet<ProfileId> allGroupMembers = importModel.getMembers().stream()
                        .map(externalId -> idMappingResolver.getProfileIdForExternalId(externalId, () -> {
                            importResult.increaseSkipped(ImportResult.ReasonsForSkip.MEMBER_MAPPING_NOT_FOUND);
                            LOG.warn("No mapping found for user {}: Will not be added to user group with external id {}.",
                                    externalId, importModel.getExternalId());
                            return null;
                        }))
                        .filter(Objects::nonNull)
                        .collect(ImmutableSet.toImmutableSet());

                // The callback runs once per member send, raising the member count on success or
                // the publish failures otherwise.
                _userGroupImportPublisher.publishAndCleanAllUserGroupMembers(userGroupId, allGroupMembers,
                        successful -> updateStatisticsForPublishingMembers(successful, importResult));

            } catch (final RuntimeException e) {
                // Catching here confines a failure to this group, so the remaining import models
                // are still processed.
                LOG.error("Failed to import user group: " + importModel, e);
                importResult.increaseFailed(ImportResult.ErrorReasons.GROUP_RUNTIME_EXCEPTION);
            }
        });
        LOG.info("Import of user groups finished:\n{}", importResult);
        return importResult;
    }

    private void updateStatisticsForPublishingMembers(final Boolean successful, final ImportResult importResult) {
        if (successful) {
            importResult.increaseMembers();
        } else {
            importResult.increaseFailed(ImportResult.ErrorReasons.MEMBER_ERROR_ON_PUBLISH);
        }
    }

    private UserGroupId getUserGroupId(final ImportResult importResult, final ExternalId externalId, final TenantId tenantId,
            final ExternalIdMappingResolver idMappingResolver) {
        // An existing mapping means the group was imported before, so its ID is reused and the
        // group is counted as updated.
        final Optional<UserGroupId> optionalUserGroupId = idMappingResolver.getUserGroupIdForExternalId(externalId);
        if (optionalUserGroupId.isPresent()) {
            importResult.increaseUpdatedGroups();
            return optionalUserGroupId.get();
        } else {
            // Otherwise a fresh ID is created and its mapping is stored at once, before any
            // publishing. This lets a later import find the same ID even if this run's publish
            // fails.
            final UserGroupId newUserGroupId = _newUserGroupIdSupplier.get();
            _externalIdMappingRepository.store(
                    new ExternalIdMapping(tenantId, _externalSystemId, newUserGroupId, externalId));
            importResult.increaseInsertedGroups();
            return newUserGroupId;
        }
    }
}
