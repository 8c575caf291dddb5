/*
 * Turns an id string into a typed id, accepting either a bare value or a value prefixed with the
 * expected type name.
 */
package de.braretix.justimport.domain.model.common;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class IdParser {
    /**
     * Can parse full type ids and short ids.
     * Full type id: type,idvalue
     * Short id: idvalue
     */
    public static <ID> ID parse(final ItemType type, final @Nullable String idStr, final Function<String, ID> constructor) {
        if (idStr != null) {
            // A split on every comma means a value that contains a comma gives more than two parts
            // and is rejected; with type TENANT, "TENANT,abc" gives "abc", while "PROFILE,abc" and
            // null both reach the exception.
            String[] parts = idStr.split(",");
            if (parts.length == 1) {
                return constructor.apply(parts[0]);
            } else if (parts.length == 2 && type.name().equals(parts[0])) {
                return constructor.apply(parts[1]);
            }
        }
        throw new IllegalArgumentException("Could not parse '" + idStr + "'. Expected a " + type + " id");
    }

}
