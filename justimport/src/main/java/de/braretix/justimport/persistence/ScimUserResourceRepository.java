/*
 * Queries SCIM user resources whose attributes are stored as JSON in a data column. Every query
 * declared here filters by tenant except findByProfileId. Simple lookups use derived or JPQL
 * queries, while attribute lookups and the filter family use PostgreSQL native SQL with JSON
 * operators. Every filter method splits a pipe-separated propertyPath into a text array, extracts
 * the text at that path with #>> and compares it with propertyValue.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.persistence.model.DbScimUserResource;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface ScimUserResourceRepository extends JpaRepository<DbScimUserResource, UUID> {

    default Optional<DbScimUserResource> byTenantIdAndProfileId(
            final TenantId tenantId, final UUID profileId) {
        return findByProfileIdAndTenantId(profileId, tenantId.getId());
    }

    default Optional<DbScimUserResource> byTenantIdAndProfileIdForUpdate(
            final TenantId tenantId, final UUID profileId) {
        return findByProfileIdAndTenantIdForUpdate(profileId, tenantId.getId());
    }

    /**
     * Takes a pessimistic write lock on the row, so other transactions that try to lock it wait,
     * and the hint caps that wait at 5000 milliseconds. JPA requires an active transaction for
     * this lock, so callers need one around the read and the write that follows.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "5000"))
    @Query("""
        SELECT r FROM DbScimUserResource r
        WHERE r.profileId = :profileId AND r.tenantId = :tenantId
        """)
    Optional<DbScimUserResource> findByProfileIdAndTenantIdForUpdate(
            @Param("profileId") UUID profileId, @Param("tenantId") UUID tenantId);

    default Optional<DbScimUserResource> byTenantIdAndUserName(
            final TenantId tenantId, final String userName) {
        return findByTenantIdAndUserName(tenantId.getId(), userName);
    }

    /**
     * ->> reads the top-level userName as text, so the match is exact and case-sensitive. A second
     * matching row makes the Optional query fail.
     */
    @NativeQuery("""
    SELECT * FROM scim_user_resource
    WHERE data ->> 'userName' = :userName
    AND tenant_id = :tenantId
""")
    Optional<DbScimUserResource> findByTenantIdAndUserName(UUID tenantId, String userName);

    /**
     * A null external id returns empty without a query, because SQL equality with NULL never
     * matches.
     */
    default Optional<DbScimUserResource> byTenantIdAndExternalId(
            final TenantId tenantId, final @Nullable String externalId) {
        return externalId == null
                ? Optional.empty()
                : findByTenantIdAndExternalId(tenantId.getId(), externalId);
    }

    @NativeQuery("""
    SELECT * FROM scim_user_resource
    WHERE data ->> 'externalId' = :externalId
    AND tenant_id = :tenantId
""")
    Optional<DbScimUserResource> findByTenantIdAndExternalId(UUID tenantId, String externalId);

    /**
     * The only lookup here without a tenant filter.
     */
    Optional<DbScimUserResource> findByProfileId(UUID profileId);

    Optional<DbScimUserResource> findByProfileIdAndTenantId(UUID profileId, UUID tenantId);

    default List<DbScimUserResource> allByTenantId(final TenantId tenantId) {
        // Pageable.unpaged() loads every resource of the tenant into one list.
        return findByTenantId(tenantId.getId(), Pageable.unpaged()).stream().toList();
    }

    default Page<DbScimUserResource> allByTenantId(final TenantId tenantId, final Pageable pageRequest) {
        return findByTenantId(tenantId.getId(), pageRequest);
    }

    @Transactional
    default void delete(UUID profileId, TenantId tenantId) {
        deleteByProfileIdAndTenantId(profileId, tenantId.getId());
    }

    @Transactional
    void deleteByProfileIdAndTenantId(UUID profileId, UUID tenantId);

    List<DbScimUserResource> findByTenantId(UUID tenantId);

    @NativeQuery("""
SELECT * FROM scim_user_resource
WHERE  tenant_id = :tenantId
""")
    Page<DbScimUserResource> findByTenantId(UUID tenantId, Pageable pageRequest);

    /**
     * propertyPath separates keys with '|'. For example, name|givenName becomes the array
     * {name,givenName}, so #>> yields data->'name'->>'givenName' as text. A path missing from a
     * row yields NULL, which fails this comparison and every one below.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) = :propertyValue
      """)
    Page<DbScimUserResource> findBy(UUID tenantId, String propertyPath, String propertyValue,
            Pageable pageRequest);

    /**
     * A row without the path gives NULL != value, which is not true, so the row is left out
     * instead of counting as different.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) != :propertyValue
      """)
    Page<DbScimUserResource> findByNot(UUID tenantId, String propertyPath, String propertyValue,
            Pageable pageRequest);

    /**
     * position returns the 1-based index of the value within the text, or 0 when it does not
     * occur, so > 0 means contains. The match is case-sensitive.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND position(:propertyValue in (data #>> string_to_array(:propertyPath, '|'))) > 0
      """)
    Page<DbScimUserResource> findByContains(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND starts_with((data #>> string_to_array(:propertyPath, '|')), :propertyValue)
      """)
    Page<DbScimUserResource> findByStartsWith(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    /**
     * right takes as many trailing characters as the value has. For the value 'son' and the text
     * 'Jackson', it compares 'son' with 'son'.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND right((data #>> string_to_array(:propertyPath, '|')), length(:propertyValue)) = :propertyValue
      """)
    Page<DbScimUserResource> findByEndsWith(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    /**
     * #>> also returns NULL for a JSON null at the path, so such a row counts as absent.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) IS NOT null
      """)
    Page<DbScimUserResource> findByPresent(UUID tenantId, String propertyPath, Pageable pageRequest);

    /**
     * This comparison and the three below compare text, not numbers or dates, so '10' sorts before
     * '9'.
     */
    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) < :propertyValue
      """)
    Page<DbScimUserResource> findByLessThan(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) <= :propertyValue
      """)
    Page<DbScimUserResource> findByLessOrEqual(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) > :propertyValue
      """)
    Page<DbScimUserResource> findByGreaterThan(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);

    @NativeQuery("""
      SELECT * FROM scim_user_resource
      WHERE tenant_id = :tenantId
      AND (data #>> string_to_array(:propertyPath, '|')) >= :propertyValue
      """)
    Page<DbScimUserResource> findByGreaterOrEqual(UUID tenantId, String propertyPath,
            String propertyValue, Pageable pageRequest);
}
