package de.braretix.justimport.controller;

import com.unboundid.scim2.common.exceptions.ScimException;

/**
 * Carries a checked {@link ScimException} out of a lambda; the caller rethrows its cause.
 */
class ScimRuntimeException extends RuntimeException {

    /**
     * Takes only a ScimException, so the cause can be rethrown as that type.
     */
    ScimRuntimeException(final ScimException cause) {
        super(cause);
    }
}
