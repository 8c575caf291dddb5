/*
 * Immutable description of which LDAP attribute holds an external id, and whether its byte value
 * is a GUID to render as hex rather than decode as UTF-8 text.
 */
package de.braretix.justimport.domain.model.common;

import com.google.common.base.MoreObjects;

public class ExternalIdField {

    private final String _fieldName;
    private final boolean _isGuid;

    public ExternalIdField(final String fieldName, final boolean isGuid) {
        _fieldName = fieldName;
        _isGuid = isGuid;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public boolean isGuid() {
        return _isGuid;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ExternalIdField.class)
                .add("fieldName", _fieldName)
                .add("isGuid", _isGuid)
                .toString();
    }

}
