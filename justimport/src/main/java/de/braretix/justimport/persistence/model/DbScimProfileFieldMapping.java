/*
 * JPA entity holding a tenant's SCIM-to-profile field mapping as a string multimap in a JSON
 * column, together with a version number and creator information. The UUID key is generated on
 * persist. version is a plain column set by the caller, not JPA optimistic locking. replaceContent
 * overwrites the mapping and creator in place, keeping id, tenant and version. toKafkaRecord turns
 * the row into a KafkaFieldMapping message.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.collect.Multimap;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.kafka.model.KafkaFieldMapping;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "ProfileFieldmapping")
public class DbScimProfileFieldMapping {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private UUID id;

	@Column(nullable = false)
	private UUID tenantId;

	@Column(nullable = false)
	private int version;

	/**
	 * The JSON type code makes Hibernate write the whole Guava Multimap into one JSON column
	 * rather than into separate rows.
	 */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(nullable = false)
	private Multimap<String, String> mapping;

	@Column(nullable = false)
	private Instant createdAt;

	/**
	 * Holds a numeric profile id. toKafkaRecord turns it back into a ProfileId with
	 * ProfileId.fromLongId.
	 */
	@Column(nullable = false)
	private Long createdBy;


	public DbScimProfileFieldMapping() {
	}

	public DbScimProfileFieldMapping(final UUID tenantId, final int version, final Multimap<String, String> mapping,
			final Instant createdAt, final Long createdBy) {
		this.tenantId = tenantId;
		this.version = version;
		this.mapping = mapping;
		this.createdAt = createdAt;
		this.createdBy = createdBy;
	}

	public KafkaFieldMapping toKafkaRecord() {
		return new KafkaFieldMapping(getVersion(), getTenantId(), getMapping(), //
				createdAt, ProfileId.fromLongId(createdBy));
	}


	public UUID getId() {
		return id;
	}

	/**
	 * Wraps the raw column in a new TenantId on every call.
	 */
	public TenantId getTenantId() {
		return new TenantId(tenantId);
	}

	public int getVersion() {
		return version;
	}

	public Multimap<String, String> getMapping() {
		return mapping;
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	public Long getCreatedBy() {
		return createdBy;
	}


	/**
	 * Leaves version unchanged, so a caller that needs a new version number has to create a new
	 * row or manage it separately.
	 */
	public void replaceContent(final Multimap<String, String> mapping, final Instant createdAt, final Long createdBy) {
		this.mapping = mapping;
		this.createdAt = createdAt;
		this.createdBy = createdBy;
	}

}
