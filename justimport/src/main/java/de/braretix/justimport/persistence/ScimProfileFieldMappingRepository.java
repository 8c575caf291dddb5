/*
 * Reads versioned field-mapping rows per tenant: either the row with the highest version or one
 * given version. The TenantId defaults only unwrap the UUID.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.persistence.model.DbScimProfileFieldMapping;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScimProfileFieldMappingRepository
        extends JpaRepository<DbScimProfileFieldMapping, UUID> {
    /**
     * findFirst combined with descending version order returns the highest version, or empty when
     * the tenant has no row.
     */
    Optional<DbScimProfileFieldMapping> findFirstByTenantIdOrderByVersionDesc(UUID tenantId);

    Optional<DbScimProfileFieldMapping> findByTenantIdAndVersion(UUID tenantId, int version);

    default Optional<DbScimProfileFieldMapping> findLatestForTenant(final TenantId tenantId) {
        return findFirstByTenantIdOrderByVersionDesc(tenantId.getId());
    }

    default Optional<DbScimProfileFieldMapping> findByTenantAndVersion(final TenantId tenantId, final int version) {
        return findByTenantIdAndVersion(tenantId.getId(), version);
    }
}
