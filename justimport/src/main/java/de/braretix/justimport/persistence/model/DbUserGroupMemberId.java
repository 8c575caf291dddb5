/*
 * Composite key for group membership rows, made of a profile id and a user group id, both mapped
 * to non-null columns. Value-based equals and hashCode over both ids let separately created key
 * objects identify the same row.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.base.MoreObjects;

import de.braretix.justimport.domain.model.usergroup.UserGroupId;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Embeddable
public class DbUserGroupMemberId implements Serializable {

  /**
   * A fixed serial version keeps serialized keys compatible while the fields stay the same.
   */
  private static final long serialVersionUID = -191126362676372530L;

  @Column(nullable = false)
  private UUID profileId;
  @Column(nullable = false)
  private UUID userGroupId;

  /**
   * JPA needs a no-argument constructor; both ids stay null until populated.
   */
  public DbUserGroupMemberId() {}

  public DbUserGroupMemberId(final UUID profileId, final UUID userGroupId) {
    this.profileId = profileId;
    this.userGroupId = userGroupId;
  }

  /**
   * Unwraps the domain group id; a null argument throws NullPointerException.
   */
  public DbUserGroupMemberId(final UUID profileId, final UserGroupId userGroupId) {
    this(profileId, userGroupId.getId());
  }

  public UUID getProfileId() {
    return profileId;
  }

  public UUID getUserGroupId() {
    return userGroupId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DbUserGroupMemberId that = (DbUserGroupMemberId) o;
    return Objects.equals(profileId, that.profileId) && Objects.equals(userGroupId, that.userGroupId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(profileId, userGroupId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(getClass()).add("profileId", profileId).add("userGroupId", userGroupId)
        .toString();
  }
}
