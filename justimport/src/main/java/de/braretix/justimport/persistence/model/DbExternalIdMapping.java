/*
 * JPA entity that links an internal id (a profile or a user group) within a tenant to the id an
 * external system uses for it. toDto and fromDto convert between the raw strings stored in the row
 * and the domain ExternalIdMapping. The composite key is tenant, external system and internal id,
 * declared through DbExternalIdMappingId. So each internal object has at most one row per tenant
 * and system, and externalId is an ordinary column.
 */
package de.braretix.justimport.persistence.model;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.externalid.InternalId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "ExternalIdMapping")
@IdClass(DbExternalIdMappingId.class)
public class DbExternalIdMapping {

	@Id
	private UUID tenantId;

	@Id
	private String externalSystem;

	/**
	 * Not part of the key, so nothing at this level keeps two internal ids from carrying the same
	 * external id.
	 */
	private String externalId;

	@Id
	private String internalId;


	public DbExternalIdMapping() {
	}

	public DbExternalIdMapping(final UUID tenantId, final String externalSystem, final String externalId,
			final String internalId) {
		this.tenantId = tenantId;
		this.externalSystem = externalSystem;
		this.externalId = externalId;
		this.internalId = internalId;
	}


	/**
	 * The row does not store which kind of internal id it holds. It is inferred from the string:
	 * whatever ProfileId.isProfileId accepts is parsed as a profile, and every other string goes
	 * to UserGroupId.parse.
	 */
	public ExternalIdMapping toDto() {
		final InternalId internalId;
		if (ProfileId.isProfileId(this.internalId)) {
			internalId = ProfileId.parse(this.internalId);
		} else {
			internalId = UserGroupId.parse(this.internalId);
		}

		return new ExternalIdMapping(new TenantId(tenantId), new ExternalSystemId(externalSystem), internalId,
				ExternalId.parse(externalId));
	}

	/**
	 * The strings written here are exactly what toDto later parses, so asString of an internal id
	 * must round-trip through ProfileId or UserGroupId parsing.
	 */
	public static DbExternalIdMapping fromDto(final ExternalIdMapping mapping) {
		return new DbExternalIdMapping(mapping.getTenantId().getId(), mapping.getSystemId().getId(),
				mapping.getExternalId().asString(), mapping.getInternalId().asString());
	}


	public UUID getTenantId() {
		return tenantId;
	}

	public String getExternalSystem() {
		return externalSystem;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getInternalId() {
		return internalId;
	}

	public DbExternalIdMappingId getId() {
		return new DbExternalIdMappingId(tenantId, externalSystem, internalId);
	}


	/**
	 * Compares all four columns, including externalId. This is stricter than key equality: two
	 * rows with the same key but different external ids are not equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DbExternalIdMapping that = (DbExternalIdMapping) o;
		return Objects.equals(tenantId, that.tenantId) //
				&& Objects.equals(externalSystem, that.externalSystem) //
				&& Objects.equals(externalId, that.externalId) //
				&& Objects.equals(internalId, that.internalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, externalSystem, externalId, internalId);
	}


}
