/*
 * Pairs the distinguished name of an LDAP profile entry with its external id, which is built from
 * the given id and domain and typed PROFILE.
 */
package de.braretix.justimport.domain.profile.ldap;

import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.externalid.ExternalId;

import javax.naming.Name;

public class LdapProfile {

    private final Name _dn;
    private final ExternalId _externalId;

    public LdapProfile(Name dn, String externalId, String domain) {
        this._dn = dn;
        this._externalId = new ExternalId(externalId, domain, ItemType.PROFILE);
    }

    public Name getDn() {
        return _dn;
    }

    public ExternalId getExternalId() {
        return _externalId;
    }
}
