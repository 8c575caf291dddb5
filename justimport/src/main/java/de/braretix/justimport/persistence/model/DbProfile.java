/*
 * JPA entity for a user profile row, keyed by uuid, with name, contact, status flags and import
 * metadata; audit timestamps come from DbAuditModel. New rows come from three sources, all going
 * through DbProfileBuilder, which composes fullName and supplies defaults. fromKafka builds from a
 * KafkaProfile, and the two toDbProfile overloads build from a SCIM ValidUserResource or a
 * ToroProfile. updateFromKafka rewrites an existing instance in place from a later Kafka message.
 * equals and hashCode cover every column declared here.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.base.MoreObjects;

import de.braretix.justimport.business.model.ToroProfile;
import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.kafka.model.KafkaProfile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@Table(name = "Profile")
@EntityListeners(AuditingEntityListener.class)
public class DbProfile extends DbAuditModel {

	/**
	 * This numeric id is a required column but not the JPA key; uuid is the key. getProfileId
	 * converts it to a ProfileId.
	 */
	@Column(nullable = false)
	private Long id;

	@Id
	private UUID uuid;

	/**
	 * May be null. Both Kafka paths store a missing tenant as null.
	 */
	@Column
	private UUID tenantId;

	@Column(nullable = false)
	private String email;

	@Column(nullable = false)
	private String fullName;

	@Column(nullable = false)
	private String firstName;

	@Column(nullable = false)
	private String lastName;

	@Column
	private @Nullable String honorificPrefix;

	@Column
	private @Nullable String honorificSuffix;

	@Column
	private @Nullable String profileUrl;

	@Column
	private @Nullable String imageUrl;

	@Column(nullable = false)
	private boolean active;

	@Column(nullable = false)
	private boolean blocked;

	@Column(nullable = false)
	private boolean deleted;

	/**
	 * Set only by the toDbProfile paths. fromKafka leaves it null and updateFromKafka does not
	 * touch it, so a Kafka update keeps the import time of a row that was imported earlier.
	 */
	@Column
	private @Nullable Instant importedAt;

	/**
	 * Stored as the constant's name, so renaming an ImportMethod constant leaves existing rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "import_method")
	private @Nullable ImportMethod importMethod;


	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public DbProfile() {
	}

	public DbProfile(final Long id, final UUID uuid, final UUID tenantId, final String email, //
			final String fullName, final String firstName, final String lastName, //
			final @Nullable String honorificPrefix, final @Nullable String honorificSuffix, //
			final @Nullable String profileUrl, final @Nullable String imageUrl, //
			final boolean active, final boolean blocked, final boolean deleted, //
			final @Nullable Instant importedAt, final @Nullable ImportMethod importMethod) {
		this.id = id;
		this.uuid = uuid;
		this.tenantId = tenantId;
		this.email = email;
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.honorificPrefix = honorificPrefix;
		this.honorificSuffix = honorificSuffix;
		this.profileUrl = profileUrl;
		this.imageUrl = imageUrl;
		this.active = active;
		this.blocked = blocked;
		this.deleted = deleted;
		this.importedAt = importedAt;
		this.importMethod = importMethod;
	}


	/**
	 * Erzeugt ein DbProfile aus einem KafkaProfile Objekt.
	 * WICHTIG: Das KafkaProfile braucht die uuid!
	 */
	public static DbProfile fromKafka(final KafkaProfile kafkaProfile) {
		// uuid is the primary key, so a Kafka profile without one cannot be stored and is rejected
		// immediately.
		final UUID uuid = kafkaProfile.uid();
		if (uuid == null) {
			throw new IllegalStateException("uuid is required");
		}
		final UUID tenantId = kafkaProfile.tenantId() == null ? null : kafkaProfile.tenantId().getId();
		final String email = kafkaProfile.email();
		// email is a non-null column; a missing email fails here rather than at flush time.
		if (email == null) {
			throw new IllegalStateException("email is required");
		}
		// fullName may arrive as null, in which case build() composes it from first and last name.
		// The profile hash goes into the profileUrl column, and blocked and deleted are taken from
		// the message instead of the builder defaults.
		return new DbProfileBuilder() //
				.setId(kafkaProfile.id()) //
				.setUuid(uuid) //
				.setTenantId(tenantId) //
				.setEmail(email) //
				.setFullName(kafkaProfile.fullName()) //
				.setFirstName(kafkaProfile.firstName()) //
				.setLastName(kafkaProfile.lastName()) //
				.setProfileUrl(kafkaProfile.profileHash()) //
				.setImageUrl(imageUrlOrDefault(kafkaProfile.imageUrl())) //
				.setActive(kafkaProfile.active()) //
				.setBlocked(kafkaProfile.blocked()) //
				.setDeleted(kafkaProfile.deleted()) //
				.setImportedAt(null) //
				.setImportMethod(null) //
				.build();
	}

	/**
	 * Bearbeitet ein DbProfile entsprechend Änderungen, die aus dem KafkaProfile erkannt wurden.
	 */
	public void updateFromKafka(final KafkaProfile profile) {
		// Same ProfileId-to-long conversion that DbProfileBuilder.setId(ProfileId) uses. uuid,
		// honorifics and import metadata keep their current values.
		id = ProfileId.longId(profile.id());
		tenantId = profile.tenantId() == null ? null : profile.tenantId().getId();
		if (profile.email() != null) {
			// eine leere email überschreibt die vorhandene nicht
			email = profile.email();
		}
		// Unlike email, these fields are overwritten even when the message carries null. fullName
		// is copied as given, without the first/last-name fallback that build() applies.
		firstName = profile.firstName();
		lastName = profile.lastName();
		fullName = profile.fullName();
		profileUrl = profile.profileHash();
		// A message without an image resets the stored image to the default avatar rather than
		// keeping the old one.
		imageUrl = imageUrlOrDefault(profile.imageUrl());
		blocked = profile.blocked();
		active = profile.active();
		deleted = profile.deleted();
	}


	public Long getId() {
		return id;
	}

	public ProfileId getProfileId() {
		return ProfileId.fromLongId(id);
	}

	public UUID getUuid() {
		return uuid;
	}

	public @Nullable UUID getTenantId() {
		return tenantId;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public @Nullable String getHonorificPrefix() {
		return honorificPrefix;
	}

	public @Nullable String getHonorificSuffix() {
		return honorificSuffix;
	}

	public @Nullable String getProfileUrl() {
		return profileUrl;
	}

	public @Nullable String getImageUrl() {
		return imageUrl;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public @Nullable Instant getImportedAt() {
		return importedAt;
	}

	public @Nullable ImportMethod getImportMethod() {
		return importMethod;
	}


	/**
	 * SCIM import path. The SCIM userName becomes the email, and fullName is left unset so build()
	 * makes it from the name parts, e.g. "Jane" and "Doe" give "Jane Doe". profileUrl stays null,
	 * imageUrl takes the builder default, blocked and deleted stay false, and importedAt is the
	 * current instant.
	 */
	public static DbProfile toDbProfile(final Long id, final UUID uuid, final ValidUserResource user,
			final TenantId tenantId) {
		final String email = user.getUserName();
		final String firstName = user.getName().getGivenName();
		final String lastName = user.getName().getFamilyName();

		return new DbProfileBuilder() //
				.setId(id) //
				.setUuid(uuid) //
				.setTenantId(tenantId.getId()) //
				.setEmail(email) //
				.setFirstName(firstName) //
				.setLastName(lastName) //
				.setHonorificPrefix(user.getName().getHonorificPrefix()) //
				.setHonorificSuffix(user.getName().getHonorificSuffix()) //
				.setActive(user.getActive()) //
				.setImportedAt(Instant.now()) //
				.setImportMethod(ImportMethod.SCIM) //
				.build();
	}

	/**
	 * Fills the same fields as the SCIM overload, also marked as a SCIM import. tenantId().getId()
	 * is called directly, so this path needs a tenant.
	 */
	public static DbProfile toDbProfile(final ToroProfile profile) {
		return new DbProfileBuilder() //
				.setId(profile.id()) //
				.setUuid(profile.uid()) //
				.setTenantId(profile.tenantId().getId()) //
				.setEmail(profile.email()) //
				.setFirstName(profile.firstName())  //
				.setLastName(profile.lastName()) //
				.setHonorificPrefix(profile.honorificPrefix()) //
				.setHonorificSuffix(profile.honorificSuffix()) //
				.setActive(profile.active()) //
				.setImportedAt(Instant.now()) //
				.setImportMethod(ImportMethod.SCIM) //
				.build();
	}


	/**
	 * Same default path as the builder's initial imageUrl; the two values have to be changed
	 * together.
	 */
	private static String imageUrlOrDefault(final @Nullable String imageUrl) {
		final String defaultAvatar = "/storageserver/images/original/user/default.png?v=10";
		return imageUrl == null ? defaultAvatar : imageUrl;
	}


	/**
	 * Value equality over all columns declared here, but not the inherited createdAt and
	 * updatedAt. Because fields are mutable, changing an instance changes its hash, which breaks
	 * lookups in hash-based collections that already hold it.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DbProfile that = (DbProfile) o;
		return Objects.equals(id, that.id) //
				&& Objects.equals(uuid, that.uuid) //
				&& Objects.equals(tenantId, that.tenantId) //
				&& Objects.equals(email, that.email) //
				&& Objects.equals(fullName, that.fullName) //
				&& Objects.equals(firstName, that.firstName) //
				&& Objects.equals(lastName, that.lastName) //
				&& Objects.equals(honorificPrefix, that.honorificPrefix) //
				&& Objects.equals(honorificSuffix, that.honorificSuffix) //
				&& Objects.equals(profileUrl, that.profileUrl) //
				&& Objects.equals(imageUrl, that.imageUrl) //
				&& Objects.equals(active, that.active) //
				&& Objects.equals(blocked, that.blocked) //
				&& Objects.equals(deleted, that.deleted) //
				&& Objects.equals(importedAt, that.importedAt) //
				&& Objects.equals(importMethod, that.importMethod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, uuid, tenantId, email, fullName, firstName, lastName, honorificPrefix, honorificSuffix, //
				profileUrl, imageUrl, active, blocked, deleted, //
				importedAt, importMethod);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass()) //
				.add("id", id) //
				.add("uuid", uuid) //
				.add("tenantId", tenantId) //
				.add("email", email) //
				.add("fullName", fullName) //
				.add("firstName", firstName) //
				.add("lastName", lastName) //
				.add("honorificPrefix", honorificPrefix) //
				.add("honorificSuffix", honorificSuffix) //
				.add("profileUrl", profileUrl) //
				.add("imageUrl", imageUrl) //
				.add("active", active) //
				.add("blocked", blocked) //
				.add("deleted", deleted) //
				.add("importedAt", importedAt) //
				.add("importMethod", importMethod) //
				.toString();
	}

	
}
