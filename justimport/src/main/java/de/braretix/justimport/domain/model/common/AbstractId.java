/*
 * Base for typed identifiers that pair a raw value with an ItemType. Equality and hash use both
 * parts, and Jackson writes the id as "TYPE,value".
 */
package de.braretix.justimport.domain.model.common;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public abstract class AbstractId<T> {

    private final T _id;
    private final ItemType _type;
    /**
     * Computed once from _hashObjects, the same array that equals compares, so equal ids always
     * give equal hashes.
     */
    private final int _hash;
    private final Object[] _hashObjects;

    AbstractId(final T id, final ItemType type) {
        _id = id;
        _type = type;
        _hashObjects = new Object[]{id, type};
        _hash = Arrays.hashCode(_hashObjects);
    }

    public final T getId() {
        return _id;
    }

    public ItemType getType() {
        return _type;
    }

    @Override
    public final int hashCode() {
        return _hash;
    }

    @Override
    public final boolean equals(Object obj) {
        // The concrete class is not compared, so two AbstractId subclasses with the same value and
        // type count as equal.
        return this == obj || obj instanceof AbstractId && Arrays.equals(_hashObjects, ((AbstractId<?>)obj)._hashObjects);
    }


    private String idToString() {
        return _id.toString();
    }

    @Override
    @JsonValue
    public final String toString() {
        return _type + "," + idToString();
    }

    public final String asString() {
        return toString();
    }

    /**
     * Reads the raw value's string form as a long, so a non-numeric value such as a UUID throws
     * NumberFormatException.
     */
    public static Long longId(AbstractId<?> id) {
        return Long.parseLong(id.getId().toString());
    }
}
