/*
 * Fluent builder that collects DbProfile fields and passes them to the full constructor in
 * build(). A fresh builder describes an active, unblocked, undeleted profile with the default
 * avatar, and every other field starts as null. from copies an existing DbProfile so a caller can
 * change some fields and build a new instance. build() does not reset the builder, so further
 * calls produce more instances from the same state.
 */
package de.braretix.justimport.persistence.model;

import de.braretix.justimport.domain.model.profile.ProfileId;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.NullUnmarked;
import org.jspecify.annotations.Nullable;

@NullUnmarked
public class DbProfileBuilder {

	/**
	 * build() performs no null checks on any field. Required columns such as id, uuid, email and
	 * the names are enforced only when JPA writes the row.
	 */
	private Long _id;

	private UUID _uuid;

	private UUID _tenantId;

	private String _email;

	private String _fullName;

	private String _firstName;

	private String _lastName;

	private @Nullable String _honorificPrefix;

	private @Nullable String _honorificSuffix;

	private @Nullable String _profileUrl;

	/**
	 * Matches the default in DbProfile.imageUrlOrDefault. setImageUrl(null) stores null rather
	 * than restoring this default.
	 */
	private @Nullable String _imageUrl = "/storageserver/images/original/user/default.png?v=10";

	private boolean _active = true;

	private boolean _blocked = false;

	private boolean _deleted = false;

	private @Nullable Instant _importedAt;

	private @Nullable ImportMethod _importMethod;


	/**
	 * Copies the stored fullName as well. Changing first or last name afterwards does not update
	 * the full name unless setFullName(null) is called so that build() recomposes it.
	 */
	public static DbProfileBuilder from(final DbProfile profile) {
		return new DbProfileBuilder()
				.setId(profile.getId()) //
				.setUuid(profile.getUuid()) //
				.setTenantId(profile.getTenantId()) //
				.setEmail(profile.getEmail()) //
				.setFullName(profile.getFullName()) //
				.setFirstName(profile.getFirstName()) //
				.setLastName(profile.getLastName()) //
				.setHonorificPrefix(profile.getHonorificPrefix()) //
				.setHonorificSuffix(profile.getHonorificSuffix()) //
				.setProfileUrl(profile.getProfileUrl()) //
				.setImageUrl(profile.getImageUrl()) //
				.setActive(profile.isActive()) //
				.setBlocked(profile.isBlocked()) //
				.setDeleted(profile.isDeleted()) //
				.setImportedAt(profile.getImportedAt()) //
				.setImportMethod(profile.getImportMethod());
	}

	public DbProfileBuilder setId(final Long id) {
		_id = id;
		return this;
	}

	/**
	 * Converts with ProfileId.longId into the same Long stored by the other overload.
	 */
	public DbProfileBuilder setId(final ProfileId id) {
		_id = ProfileId.longId(id);
		return this;
	}

	public DbProfileBuilder setUuid(final UUID uuid) {
		_uuid = uuid;
		return this;
	}

	public DbProfileBuilder setTenantId(final @Nullable UUID tenantId) {
		_tenantId = tenantId;
		return this;
	}

	public DbProfileBuilder setEmail(final String email) {
		_email = email;
		return this;
	}

	public DbProfileBuilder setFullName(final @Nullable String fullName) {
		_fullName = fullName;
		return this;
	}

	public DbProfileBuilder setFirstName(final String firstName) {
		_firstName = firstName;
		return this;
	}

	public DbProfileBuilder setLastName(final String lastName) {
		_lastName = lastName;
		return this;
	}

	public DbProfileBuilder setHonorificPrefix(final @Nullable String honorificPrefix) {
		_honorificPrefix = honorificPrefix;
		return this;
	}

	public DbProfileBuilder setHonorificSuffix(final @Nullable String honorificSuffix) {
		_honorificSuffix = honorificSuffix;
		return this;
	}

	public DbProfileBuilder setProfileUrl(final @Nullable String profileUrl) {
		_profileUrl = profileUrl;
		return this;
	}

	public DbProfileBuilder setImageUrl(final @Nullable String imageUrl) {
		_imageUrl = imageUrl;
		return this;
	}

	public DbProfileBuilder setActive(final boolean active) {
		_active = active;
		return this;
	}

	public DbProfileBuilder setBlocked(final boolean blocked) {
		_blocked = blocked;
		return this;
	}

	public DbProfileBuilder setDeleted(final boolean deleted) {
		_deleted = deleted;
		return this;
	}

	public DbProfileBuilder setImportedAt(final @Nullable Instant importedAt) {
		_importedAt = importedAt;
		return this;
	}

	public DbProfileBuilder setImportMethod(final @Nullable ImportMethod importMethod) {
		_importMethod = importMethod;
		return this;
	}


	/**
	 * A null fullName is replaced by plain concatenation. firstName "Jane" and lastName "Doe" give
	 * "Jane Doe", and a null part is rendered as the text "null", e.g. "null Doe".
	 */
	public DbProfile build() {
		return new DbProfile(_id, _uuid, _tenantId, _email, //
				_fullName == null ? (_firstName + " " + _lastName) : _fullName, _firstName, _lastName, //
				_honorificPrefix, _honorificSuffix, //
				_profileUrl, _imageUrl, //
				_active, _blocked, _deleted, //
				_importedAt, _importMethod);
	}

}
