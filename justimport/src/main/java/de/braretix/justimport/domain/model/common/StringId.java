/*
 * Identifier base whose raw value is a plain string.
 */
package de.braretix.justimport.domain.model.common;

public abstract class StringId extends AbstractId<String> {

    public StringId(final String id, final ItemType type) {
        super(id, type);
    }

}
