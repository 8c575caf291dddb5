/*
 * Maps one membership of a profile in a user group to the UserGroupMember table, with auditing
 * filled in through Spring's AuditingEntityListener. The row key is the embedded pair of profile
 * id and group id, and each row can also record when and by which method the membership was
 * imported.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.base.MoreObjects;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@Table(name = "UserGroupMember")
@EntityListeners(AuditingEntityListener.class)
public class DbUserGroupMember extends DbAuditModel {

  /**
   * With this composite key a profile can appear at most once per group.
   */
  @EmbeddedId
  private DbUserGroupMemberId id;

  @Column
  private @Nullable Instant importedAt;

  /**
   * Stored as the constant's name, so renaming a constant stops existing rows that hold the old
   * name from loading.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "import_method")
  private @Nullable ImportMethod importMethod;

  public DbUserGroupMember() {}

  public DbUserGroupMember(final DbUserGroupMemberId id, final @Nullable Instant importedAt,
      final @Nullable ImportMethod importMethod) {
    this.id = id;
    this.importedAt = importedAt;
    this.importMethod = importMethod;
  }

  public DbUserGroupMemberId getId() {
    return id;
  }

  /**
   * Throws NullPointerException while the id is still null, as it is after the no-argument
   * constructor.
   */
  public UUID getProfileId() {
    return getId().getProfileId();
  }

  public UUID getUserGroupId() {
    return getId().getUserGroupId();
  }

  public @Nullable Instant getImportedAt() {
    return importedAt;
  }

  public @Nullable ImportMethod getImportMethod() {
    return importMethod;
  }

  /**
   * Import time and method take part in equality, so two members with the same profile and group
   * but different import data are unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DbUserGroupMember that = (DbUserGroupMember) o;
    return Objects.equals(id, that.id) && Objects.equals(importedAt, that.importedAt)
        && Objects.equals(importMethod, that.importMethod);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, importedAt, importMethod);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(getClass()).add("id", id).add("importedAt", importedAt)
        .add("importMethod", importMethod).toString();
  }
}
