/*
 * Assembles DbUserGroup objects from chained setters, each of which stores one value and returns
 * the same builder. from copies every field of an existing group, so setters called afterwards
 * override only the fields they name. build reads the current state and can be called repeatedly.
 */
package de.braretix.justimport.persistence.model;

import de.braretix.justimport.domain.model.common.TenantId;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.NullUnmarked;
import org.jspecify.annotations.Nullable;

@NullUnmarked
public class DbUserGroupBuilder {
  /**
   * Id and tenant id start as fresh random UUIDs, so a group built without setting them still gets
   * distinct values; name, import time and import method start as null.
   */
  private UUID _id = UUID.randomUUID();
  private UUID _tenantId = UUID.randomUUID();
  private String _name;
  private boolean _isAllTenantUsersGroup = false;
  private Instant _importedAt;
  private ImportMethod _importMethod;

  public DbUserGroupBuilder from(final DbUserGroup group) {
    _id = group.getId();
    _tenantId = group.getTenantId();
    _name = group.getName();
    _isAllTenantUsersGroup = group.isAllTenantUsersGroup();
    _importedAt = group.getImportedAt();
    _importMethod = group.getImportMethod();
    return this;
  }

  public DbUserGroupBuilder setId(final UUID id) {
    _id = id;
    return this;
  }

  public DbUserGroupBuilder setTenantId(final UUID tenantId) {
    _tenantId = tenantId;
    return this;
  }

  public DbUserGroupBuilder setTenantId(final TenantId tenantId) {
    _tenantId = tenantId.getId();
    return this;
  }

  public DbUserGroupBuilder setName(final String name) {
    _name = name;
    return this;
  }

  public DbUserGroupBuilder setIsAllTenantUsersGroup(final boolean isAllUsersGroup) {
    _isAllTenantUsersGroup = isAllUsersGroup;
    return this;
  }

  public DbUserGroupBuilder setImportedAt(final @Nullable Instant importedAt) {
    _importedAt = importedAt;
    return this;
  }

  public DbUserGroupBuilder setImportMethod(final @Nullable ImportMethod importMethod) {
    _importMethod = importMethod;
    return this;
  }

  public DbUserGroup build() {
    // The constructor takes name before tenant id, unlike the field order here.
    return new DbUserGroup(_id, _name, _tenantId, _isAllTenantUsersGroup, _importedAt, _importMethod);
  }

}
