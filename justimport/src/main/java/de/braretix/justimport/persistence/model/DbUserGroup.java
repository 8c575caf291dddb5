/*
 * Persists a user group as a JPA entity in the UserGroup table, holding its id, name, owning
 * tenant, whether it is the tenant's all users group, and an optional import time and method.
 * Instances come either from the full constructor or from a Kafka user group message via
 * fromKafka, which leaves both import fields null. Equality and hashing cover all six fields, so
 * two instances with the same id but different import data are unequal.
 */
package de.braretix.justimport.persistence.model;

import com.google.common.base.MoreObjects;

import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.kafka.model.KafkaUserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@Entity
@Table(name = "UserGroup")
public class DbUserGroup extends DbAuditModel {

    @Id
    private UUID id;

    /**
     * The user group name.
     */
    @Column(nullable = false)
    private String name;

    /**
     * Id of tenant.
     */
    @Column(nullable = false)
    private UUID tenantId;

    /**
     * Whether this group is the tenant's all users group.
     */
    @Column(nullable = false)
    private boolean isAllTenantUsersGroup;

    @Column
    @Nullable
    private Instant importedAt;

    /**
     * Stored as the enum constant's name, so renaming an ImportMethod constant would leave
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column
    @Nullable
    private ImportMethod importMethod;

    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading rows; fields
     * stay unset until JPA populates them.
     */
    public DbUserGroup() {
    }

    public DbUserGroup(
            final UUID id,
            final String name,
            final UUID tenantId,
            final boolean isAllTenantUsersGroup,
            final @Nullable Instant importedAt,
            final @Nullable ImportMethod importMethod) {
        this.id = id;
        this.name = name;
        this.tenantId = tenantId;
        this.isAllTenantUsersGroup = isAllTenantUsersGroup;
        this.importedAt = importedAt;
        this.importMethod = importMethod;
    }

    public static DbUserGroup fromKafka(final KafkaUserGroup group) {
        // Unwraps the typed id and tenant id to raw UUIDs; the message carries no import time or
        // method, so both start as null.
        return new DbUserGroup(group.id().getId(), group.name(), group.tenantId().getId(),
                group.isAllTenantUsersGroup(), null, null);
    }

    public UUID getId() {
        return id;
    }

    public UserGroupId getGroupId() {
        // Builds a new typed wrapper around the raw id on every call.
        return new UserGroupId(id);
    }

    public String getName() {
        return name;
    }

    public UUID getTenantId() {
        return tenantId;
    }

    public boolean isAllTenantUsersGroup() {
        return isAllTenantUsersGroup;
    }

    public @Nullable Instant getImportedAt() {
        return importedAt;
    }

    public @Nullable ImportMethod getImportMethod() {
        return importMethod;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so an instance of any subclass never equals a plain
        // DbUserGroup.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DbUserGroup that = (DbUserGroup) o;
        return Objects.equals(id, that.id)
               && Objects.equals(name, that.name)
               && Objects.equals(tenantId, that.tenantId)
               && Objects.equals(isAllTenantUsersGroup, that.isAllTenantUsersGroup)
               && Objects.equals(importedAt, that.importedAt)
               && Objects.equals(importMethod, that.importMethod);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(id, name, tenantId, isAllTenantUsersGroup, importedAt, importMethod);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("id", id)
                .add("name", name)
                .add("tenantId", tenantId)
                .add("isAllTenantUsersGroup", isAllTenantUsersGroup)
                .add("importedAt", importedAt)
                .add("importMethod", importMethod)
                .toString();
    }
}
