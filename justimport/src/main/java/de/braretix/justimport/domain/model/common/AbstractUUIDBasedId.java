/*
 * Identifier base whose value is a UUID; toUUIDString returns the bare UUID without the type
 * prefix.
 */
package de.braretix.justimport.domain.model.common;

import java.util.UUID;

public abstract class AbstractUUIDBasedId extends AbstractId<UUID> {

    public AbstractUUIDBasedId(final UUID id, final ItemType type) {
        super(id, type);
    }

    public String toUUIDString() {
        return getId().toString();
    }


}
