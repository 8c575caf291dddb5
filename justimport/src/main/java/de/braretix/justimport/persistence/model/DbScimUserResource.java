/*
 * JPA entity storing the SCIM UserResource received for a profile as JSON, together with its
 * tenant and profile UUIDs and the audit timestamps from DbAuditModel. Data enters through
 * ValidUserResource.asPersistableUserResource and leaves through ValidUserResource.of, so it is
 * validated again on every read. The @Version column gives the row optimistic locking against
 * concurrent updates.
 */
package de.braretix.justimport.persistence.model;

import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;

import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.domain.model.common.TenantId;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.jspecify.annotations.Nullable;

@Entity
@Table(name = "ScimUserResource")
public class DbScimUserResource extends DbAuditModel {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private @Nullable UUID id;

	@Column(nullable = false)
	private UUID tenantId;

	@Column(nullable = false)
	private UUID profileId;

	@JdbcTypeCode(SqlTypes.JSON)
	@Column(nullable = false)
	private UserResource data;

	/**
	 * JPA increments this on every update. Saving a copy loaded before someone else's update fails
	 * with an optimistic-locking exception instead of silently overwriting.
	 */
	@Version
	@Column(nullable = false)
	private long version;


	public DbScimUserResource() {
	}

	public DbScimUserResource(final UUID profileId, final TenantId tenantId, final ValidUserResource user) {
		this.tenantId = tenantId.getId();
		this.profileId = profileId;
		this.data = user.asPersistableUserResource();
	}

	/**
	 * Validation runs on each call. Stored JSON that no longer passes is reported as an unchecked
	 * IllegalStateException wrapping the ScimException, so callers do not handle a checked
	 * exception.
	 */
	public ValidUserResource getUserResource() {
		try {
			return ValidUserResource.of(data);
		} catch (final ScimException e) {
			throw new IllegalStateException("Could not parse persisted user data into valid user resource", e);
		}
	}

	public void setUserResource(final ValidUserResource resource) {
		data = resource.asPersistableUserResource();
	}

	public UUID getProfileId() {
		return profileId;
	}

	public @Nullable UUID getId() {
		return id;
	}

	public TenantId getTenantId() {
		return new TenantId(tenantId);
	}

	public void setTenantId(final TenantId tenantId) {
		this.tenantId = tenantId.getId();
	}

}
