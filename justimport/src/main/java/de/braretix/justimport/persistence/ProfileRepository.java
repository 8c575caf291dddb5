/*
 * Looks up and deletes DbProfile rows, which carry both a numeric Long id and a tenant-scoped
 * UUID. The Long-based methods overload the UUID-keyed methods inherited from JpaRepository. Each
 * default method takes a TenantId wrapper and forwards its UUID to the derived query of the same
 * name.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.persistence.model.DbProfile;

import jakarta.persistence.Table;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Table(name = "Profile")
public interface ProfileRepository extends JpaRepository<DbProfile, UUID> {
    /**
     * Lookup by the numeric Long id; the inherited findById takes the UUID key instead.
     */
    Optional<DbProfile> findById(Long id);

    List<DbProfile> findByIdIn(Collection<Long> ids);

    @Transactional
    void deleteById(Long id);

    @Transactional
    void deleteByTenantIdAndUuid(UUID tenantId, UUID id);

    default @Transactional void deleteByTenantIdAndUuid(final TenantId tenantId, final UUID id) {
        deleteByTenantIdAndUuid(tenantId.getId(), id);
    }

    Optional<DbProfile> findByTenantIdAndUuid(UUID tenantId, UUID uuid);

    default Optional<DbProfile> findByTenantIdAndUuid(final TenantId tenantId, final UUID uid) {
        return findByTenantIdAndUuid(tenantId.getId(), uid);
    }

    /**
     * The email match ignores case. If more than one profile in the tenant matches, this
     * Optional-returning query fails instead of picking one.
     */
    Optional<DbProfile> findByTenantIdAndEmailIgnoreCase(UUID tenantId, String email);

    default Optional<DbProfile> findByTenantIdAndEmailIgnoreCase(final TenantId tenantId, final String email) {
        return findByTenantIdAndEmailIgnoreCase(tenantId.getId(), email);
    }
}
