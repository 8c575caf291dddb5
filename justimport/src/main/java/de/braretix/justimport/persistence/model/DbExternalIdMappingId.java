/*
 * Composite primary key for DbExternalIdMapping, bound through @IdClass. Its three field names and
 * types must stay identical to the entity's @Id fields. JPA also requires key classes like this to
 * be Serializable, to have a no-argument constructor and to define value-based equals and
 * hashCode.
 */
package de.braretix.justimport.persistence.model;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.externalid.InternalId;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class DbExternalIdMappingId implements Serializable {

	private static final long serialVersionUID = -6312358767679355492L;

	private UUID tenantId;

	private String externalSystem;

	private String internalId;


	public DbExternalIdMappingId() {
	}

	public DbExternalIdMappingId(final UUID tenantId, final String externalSystem, final String internalId) {
		this.tenantId = tenantId;
		this.externalSystem = externalSystem;
		this.internalId = internalId;
	}

	/**
	 * Reduces the domain wrappers to the same raw forms that DbExternalIdMapping.fromDto stores. A
	 * key built here therefore matches rows written from a DTO.
	 */
	public DbExternalIdMappingId(final TenantId tenantId, final ExternalSystemId externalSystem,
			final InternalId internalId) {
		this.tenantId = tenantId.getId();
		this.externalSystem = externalSystem.getId();
		this.internalId = internalId.asString();
	}


	public UUID getTenantId() {
		return tenantId;
	}

	/**
	 * Returns the externalSystem field even though the getter is named getSystemId.
	 */
	public String getSystemId() {
		return externalSystem;
	}

	public String getInternalId() {
		return internalId;
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DbExternalIdMappingId mappingId = (DbExternalIdMappingId) o;
		return Objects.equals(tenantId, mappingId.tenantId) //
				&& Objects.equals(externalSystem, mappingId.externalSystem) //
				&& Objects.equals(internalId, mappingId.internalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, externalSystem, internalId);
	}


}
