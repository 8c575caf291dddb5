/*
 * Mapped superclass that gives each subclass entity two audit timestamps, filled by Spring Data's
 * AuditingEntityListener on insert and on update, and serialized to JSON for reading only, so
 * request bodies cannot set them.
 */
package de.braretix.justimport.persistence.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;

import org.jspecify.annotations.NullUnmarked;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@NullUnmarked
public abstract class DbAuditModel {

    /**
     * Set once when the row is inserted; updatable = false stops later saves from rewriting the
     * column.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Column(nullable = false, updatable = false)
    @CreatedDate
    private Instant createdAt;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Column(nullable = false)
    @LastModifiedDate
    private Instant updatedAt;
}
