/*
 * Tenant identifier wrapping a UUID. Jackson reads it through parse, which accepts "TENANT,uuid"
 * or a bare UUID and fails on anything UUID.fromString rejects.
 */
package de.braretix.justimport.domain.model.common;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.UUID;

public class TenantId extends AbstractUUIDBasedId {

    public TenantId(final UUID id) {
        super(id, ItemType.TENANT);
    }

    public static TenantId random() {
        return new TenantId(UUID.randomUUID());
    }

    @JsonCreator
    public static TenantId parse(String tenantId) {
        return IdParser.parse(ItemType.TENANT, tenantId, s -> new TenantId(UUID.fromString(s)));
    }

}
