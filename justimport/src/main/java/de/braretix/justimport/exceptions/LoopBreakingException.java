/*
 * Wraps a checked ScimException in an unchecked exception without a message. getCause returns the
 * wrapped exception typed as ScimException.
 */
package de.braretix.justimport.exceptions;

import com.unboundid.scim2.common.exceptions.ScimException;

public class LoopBreakingException extends RuntimeException {

    private final ScimException _cause;

    public LoopBreakingException(ScimException cause) {
        this._cause = cause;
    }

    @Override
    public ScimException getCause() {
        return _cause;
    }
}
