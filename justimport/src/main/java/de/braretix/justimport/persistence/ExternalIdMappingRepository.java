/*
 * Keeps, per tenant and external system, a one-to-one mapping between internal ids and external
 * ids, converting domain ExternalIdMapping values to DbExternalIdMapping rows and back. Writes go
 * through store, which runs three JPQL statements for each mapping in a fixed order: delete a
 * clashing row, update a row that shares either id, and insert only when the update touched
 * nothing. Reads and deletes take domain id types, unwrap them to UUIDs and strings for the
 * derived queries, and convert the results back.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.externalid.InternalId;
import de.braretix.justimport.persistence.model.DbExternalIdMapping;
import de.braretix.justimport.persistence.model.DbExternalIdMappingId;

import jakarta.persistence.Table;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Table(name = "ExternalIdMapping")
public interface ExternalIdMappingRepository extends
        org.springframework.data.repository.Repository<DbExternalIdMapping, DbExternalIdMappingId> {
    /**
     * Wraps the mapping in a one-element list, so a single mapping goes through the same delete,
     * update and insert sequence.
     */
    default void store(final ExternalIdMapping mapping) {
        store(List.of(mapping));
    }

    @Transactional
    default void store(final List<ExternalIdMapping> mappings) {
        // The delete must run before the update, because the update matches rows on internal id OR
        // external id. Example with rows (A,x) and (B,y), storing (A,y): the delete removes (B,y)
        // because A already has a row, and the update then rewrites (A,x) to (A,y). Without the
        // delete, the update would hit both rows and turn each into (A,y). Storing (A,y) when only
        // (B,y) exists skips the delete, and the update moves y from B to A.
        mappings.stream()
                .map(ExternalIdMapping::toDbObject)
                .forEach(mapping -> {
                    // If the internal id is already mapped, drop the mapping that holds
                    // this external id for a different internal id
                    deleteConflictingExternalId(mapping);
                    // Try to update existing mapping.
                    if (update(mapping) == 0) {
                        // If that does not work (because the mapping does not exist yet),
                        // try to insert a new one instead (but only if neither the internal nor the external id is mapped yet).
                        insert(mapping);
                    }
                });
    }

    @Deprecated
    @Query("SELECT mapping FROM DbExternalIdMapping mapping")
    List<DbExternalIdMapping> findAllEntries();

    /**
     * Loads every row of every tenant and system without paging and converts each row to its
     * domain form.
     */
    default List<ExternalIdMapping> findAll() {
        return findAllEntries().stream()
                .map(DbExternalIdMapping::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Removes only the row that maps this external id to another internal id, and only when this
     * internal id already has a row of its own in the same tenant and system. If the internal id
     * is new, the clashing row stays so that update can take it over.
     */
    @Modifying
    @Query("""
    DELETE FROM DbExternalIdMapping m
    WHERE m.tenantId = :#{#mapping.tenantId} AND m.externalSystem = :#{#mapping.externalSystem}
        AND m.externalId = :#{#mapping.externalId} AND m.internalId <> :#{#mapping.internalId}
        AND EXISTS (SELECT 1 FROM DbExternalIdMapping other
            WHERE other.tenantId = :#{#mapping.tenantId} AND other.externalSystem = :#{#mapping.externalSystem}
            AND other.internalId = :#{#mapping.internalId})
""")
    void deleteConflictingExternalId(@Param("mapping") final DbExternalIdMapping mapping);

    /**
     * The NOT EXISTS guard means nothing is inserted, and no error is raised, when any row in the
     * tenant and system already holds either the internal id or the external id.
     */
    @Modifying
    @Query("""
    INSERT INTO DbExternalIdMapping (tenantId, externalSystem, internalId, externalId)
    SELECT :#{#mapping.tenantId}, :#{#mapping.externalSystem}, :#{#mapping.internalId}, :#{#mapping.externalId}
    WHERE NOT EXISTS (SELECT 1 FROM DbExternalIdMapping m
        WHERE m.tenantId = :#{#mapping.tenantId} and m.externalSystem = :#{#mapping.externalSystem}
        AND (m.internalId = :#{#mapping.internalId} OR m.externalId = :#{#mapping.externalId}))
""")
    void insert(@Param("mapping") final DbExternalIdMapping mapping);

    /**
     * Sets both ids on every row in the tenant and system that matches either id. store reads the
     * returned row count, where 0 means no such row and triggers the insert.
     */
    @Modifying
    @Query("""
    UPDATE DbExternalIdMapping m
    SET m.externalId = :#{#mapping.externalId}, m.internalId = :#{#mapping.internalId}
    WHERE m.tenantId = :#{#mapping.tenantId} AND m.externalSystem = :#{#mapping.externalSystem}
        AND (m.internalId = :#{#mapping.internalId} OR m.externalId = :#{#mapping.externalId})
""")
    int update(@Param("mapping") final DbExternalIdMapping mapping);

    /**
     * Uses the set-based overload; the map lookup gives null when no row matched, which becomes an
     * empty Optional. Set.of throws NullPointerException for a null externalId.
     */
    default Optional<ExternalIdMapping> getByExternalId(final TenantId tenantId,
            final ExternalSystemId systemId, final ExternalId externalId) {
        return Optional.ofNullable(getByExternalId(tenantId, systemId, Set.of(externalId)).get(externalId));
    }

    @Deprecated
    Set<DbExternalIdMapping> findAllByTenantIdAndExternalSystemAndExternalIdIn(final UUID tenantId,
            final String externalSystem, final Set<String> externalIds);

    /**
     * Queries by the string forms, then keeps only rows whose converted external id equals one of
     * the requested ids and keys the map by it. Requested ids without a row are absent from the
     * map. Collectors.toMap throws IllegalStateException if two rows carry the same external id.
     */
    default Map<ExternalId, ExternalIdMapping> getByExternalId(final TenantId tenantId,
            final ExternalSystemId systemId,
            final Set<ExternalId> externalIds) {
        final var stringIds = externalIds.stream()
                .map(AbstractId::asString)
                .collect(Collectors.toSet());
        return findAllByTenantIdAndExternalSystemAndExternalIdIn(tenantId.getId(), systemId.getId(),
                stringIds).stream()
                .map(DbExternalIdMapping::toDto)
                .filter(mapping -> externalIds.stream()
                        .anyMatch(id -> id.equals(mapping.getExternalId())))
                .collect(Collectors.toMap(
                        ExternalIdMapping::getExternalId,
                        Function.identity()));
    }

    @Deprecated
    Set<DbExternalIdMapping> deleteByInternalIdIn(final Set<String> internalIds);

    @Deprecated
    Set<DbExternalIdMapping> deleteByTenantIdAndExternalSystemAndInternalIdIn(
            final UUID tenantId, final String externalSystem,
            final Set<String> internalIds);

    /**
     * Has no tenant or system filter, so a matching internal id is removed from every tenant and
     * external system; the deleted rows are returned in database form.
     */
    @Transactional
    default Set<DbExternalIdMapping> deleteAllForInternalIds(final Set<? extends InternalId> toDelete) {
        final var stringIds = toDelete.stream()
                .map(InternalId::asString)
                .collect(Collectors.toSet());
        // an empty set needs no query
        return toDelete.isEmpty()
                ? Set.of()
                : deleteByInternalIdIn(stringIds);
    }

    /**
     * Deletes only within one tenant and external system and returns the removed rows converted to
     * domain mappings.
     */
    @Transactional
    default Set<ExternalIdMapping> deleteAllForInternalIds(final TenantId tenantId, final ExternalSystemId systemId,
            final Set<? extends InternalId> toDelete) {
        // an empty set needs no query
        if (toDelete.isEmpty()) {
            return Set.of();
        }
        final Set<String> internalIdStrings = toDelete.stream()
                .map(InternalId::asString)
                .collect(Collectors.toSet());
        final Set<DbExternalIdMapping> deleted = deleteByTenantIdAndExternalSystemAndInternalIdIn(
                tenantId.getId(), systemId.getId(), internalIdStrings);
        return deleted.stream()
                .map(DbExternalIdMapping::toDto)
                 .collect(Collectors.toSet());
    }
}
