/*
 * Value object that links, within one tenant and one external system, an internal id to an
 * external id. toDbObject hands the whole mapping to DbExternalIdMapping.fromDto for storage.
 */
package de.braretix.justimport.domain.model.externalid;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.persistence.model.DbExternalIdMapping;

import java.util.Objects;

public class ExternalIdMapping {

    private final TenantId _tenantId;
    private final ExternalSystemId _systemId;
    /**
     * Typed by the interface, so any InternalId implementation, such as ProfileId, can be stored
     * here.
     */
    private final InternalId _internalId;
    private final ExternalId _externalId;

    public ExternalIdMapping(final TenantId tenantId, final ExternalSystemId externalSystemId, final InternalId internalId, final ExternalId externalId) {
        _tenantId = tenantId;
        _systemId = externalSystemId;
        _internalId = internalId;
        _externalId = externalId;
    }

    public DbExternalIdMapping toDbObject() {
        return DbExternalIdMapping.fromDto(this);
    }

    public ExternalSystemId getSystemId() {
        return _systemId;
    }

    public InternalId getInternalId() {
        return _internalId;
    }

    public ExternalId getExternalId() {
        return _externalId;
    }

    public TenantId getTenantId() {
        return _tenantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a plain mapping, unlike
        // the id classes, whose equals ignores the subclass.
        if (o == null || getClass() != o.getClass()) return false;
        ExternalIdMapping that = (ExternalIdMapping) o;
        // All four parts must match, and hashCode hashes the same four fields, so equal mappings
        // always share a hash; two mappings that differ only in their external id are distinct.
        return Objects.equals(_tenantId, that._tenantId) && Objects.equals(_systemId, that._systemId) && Objects.equals(_internalId, that._internalId) && Objects.equals(_externalId, that._externalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_tenantId, _systemId, _internalId, _externalId);
    }
}
