/*
 * Resolves the external IDs of one imported user group and of its members to internal IDs. The
 * constructor collects the group's external ID and every member external ID into one set. It then
 * fetches their mappings with a single provider call, so the later lookups only read the resulting
 * map. A lookup yields an ID only when a mapping exists and its internal ID has the requested
 * type.
 */
package de.braretix.justimport.business.usergroup.impl;

import com.google.common.collect.ImmutableSet;

import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.InternalId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class ExternalIdMappingResolver {

    private final Map<ExternalId, ExternalIdMapping> _idMappings;

    public ExternalIdMappingResolver(final UserGroupImportModel importModel,
            final Function<Set<ExternalId>, Map<ExternalId, ExternalIdMapping>> idMappingProvider) {

        // The set drops duplicates, so a member listed twice, or one equal to the group's own
        // external ID, is requested only once.
        final ImmutableSet<ExternalId> externalIds = ImmutableSet.<ExternalId>builder().addAll(importModel.getMembers())
                .add(importModel.getExternalId())
                .build();
        this._idMappings = idMappingProvider.apply(externalIds);
    }

    private <T extends InternalId> Optional<T> getInternalId(final ExternalId externalId,
            final Map<ExternalId, ExternalIdMapping> memberMappings,
            final Class<T> aClass) {

        // A missing mapping gives an empty result. So does a mapping whose internal ID is of
        // another type, for example a UserGroupId asked for as a ProfileId.
        return Optional.ofNullable(memberMappings.get(externalId))
                .map(ExternalIdMapping::getInternalId)
                .filter(aClass::isInstance)
                .map(aClass::cast);
    }

    /**
     * Falls back to the supplier's value, which may be null; the import service passes a supplier
     * that returns null for unmapped members.
     */
    @Nullable
    ProfileId getProfileIdForExternalId(final ExternalId externalId, final Supplier<ProfileId> defaultSupplier) {
        return getInternalId(externalId, _idMappings, ProfileId.class).orElseGet(defaultSupplier);
    }

    Optional<UserGroupId> getUserGroupIdForExternalId(final ExternalId externalId) {
        return getInternalId(externalId, _idMappings, UserGroupId.class);
    }
}
