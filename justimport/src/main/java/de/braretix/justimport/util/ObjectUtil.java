/*
 * Returns a non-null argument unchanged, or throws NullPointerException, attaching the message
 * only when one is supplied.
 */
package de.braretix.justimport.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ObjectUtil {

    /**
     * Similar to {@link java.util.Objects#requireNonNull(Object, String)} but
     * has different {@link javax.annotation} annotations.
     */
    @Nonnull
    public static <T> T requireNonNull(@Nullable final T object, @Nullable final String message) {
        if (object == null) {
            // A null message uses the no-argument constructor, so the exception has no detail
            // message.
            if (message == null) {
                throw new NullPointerException();
            } else {
                throw new NullPointerException(message);
            }
        }
        // Returning the same reference lets callers check and assign in one expression.
        return object;
    }
}
