/*
 * Holds one user group read for import: its external id (always typed USER_GROUP), its display
 * name, and the external ids of its members. The members set is stored and returned exactly as
 * passed in. toString reports only the member count, not the member ids.
 */
package de.braretix.justimport.domain.model.usergroup;

import com.google.common.base.MoreObjects;

import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.externalid.ExternalId;

import java.util.Set;

public class UserGroupImportModel {

    private final ExternalId _externalId;
    private final String _name;
    private final Set<ExternalId> _members;

    public UserGroupImportModel(String externalId, String name, Set<ExternalId> members) {
        this._externalId = new ExternalId(externalId, ItemType.USER_GROUP);
        this._name = name;
        this._members = members;
    }

    public ExternalId getExternalId() {
        return _externalId;
    }

    public String getName() {
        return _name;
    }

    public Set<ExternalId> getMembers() {
        return _members;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("externalId", _externalId).add("name", _name).add("members", _members.size()).toString();
    }
}
