/*
 * Looks up user groups per tenant by id or by name, with paged name filters, plus one lookup by
 * import method across all tenants. The paged name queries offer one derived variant per
 * comparison: equal, not equal, contains, starts with, ends with, and four orderings. Default
 * methods unwrap TenantId and forward its UUID.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.persistence.model.DbUserGroup;
import de.braretix.justimport.persistence.model.ImportMethod;

import jakarta.persistence.Table;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Table(name = "UserGroup")
public interface UserGroupRepository extends JpaRepository<DbUserGroup, UUID> {
    /**
     * The name match ignores case. This Optional form fails if the tenant has two groups whose
     * names differ only in case.
     */
    Optional<DbUserGroup> findByTenantIdAndNameIgnoreCase(UUID tenantId, String name);

    default Optional<DbUserGroup> findByTenantIdAndNameIgnoreCase(final TenantId tenantId, final String name) {
        return findByTenantIdAndNameIgnoreCase(tenantId.getId(), name);
    }

    default Optional<DbUserGroup> findByIdAndTenantId(final UUID groupUid,
            final TenantId tenantId) {
        return findByIdAndTenantId(groupUid, tenantId.getId());
    }

    Optional<DbUserGroup> findByIdAndTenantId(UUID groupUid, UUID tenantId);

    default Page<DbUserGroup> allByTenantId(final TenantId tenantId, final Pageable pageRequest) {
        return findByTenantId(tenantId.getId(), pageRequest);
    }

    Page<DbUserGroup> findByTenantId(UUID tenantId, Pageable pageRequest);

    /**
     * Paged overload of the same case-insensitive match. It returns every matching group instead
     * of requiring exactly one.
     */
    Page<DbUserGroup> findByTenantIdAndNameIgnoreCase(UUID tenantId, String name,
            Pageable pageRequest);

    /**
     * Leaves out groups whose name equals the argument in any letter case.
     */
    Page<DbUserGroup> findByTenantIdAndNameNotIgnoreCase(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameContainingIgnoreCase(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameStartingWithIgnoreCase(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameEndingWithIgnoreCase(UUID tenantId, String name,
            Pageable pageRequest);

    /**
     * Unlike the equality and substring variants above, this and the next three ordering variants
     * carry no IgnoreCase, so they compare names case-sensitively in the database's collation.
     */
    Page<DbUserGroup> findByTenantIdAndNameLessThan(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameLessThanEqual(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameGreaterThan(UUID tenantId, String name,
            Pageable pageRequest);

    Page<DbUserGroup> findByTenantIdAndNameGreaterThanEqual(UUID tenantId, String name,
            Pageable pageRequest);

    /**
     * Has no tenant filter, so it returns matching groups from all tenants.
     */
    List<DbUserGroup> findByImportMethod(ImportMethod importMethod);
}
