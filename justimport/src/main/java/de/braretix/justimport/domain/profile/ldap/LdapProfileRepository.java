/*
 * Looks up LDAP profiles by distinguished name, reading each external id from the named attribute.
 */
package de.braretix.justimport.domain.profile.ldap;

import java.util.List;
import java.util.Optional;

import javax.naming.Name;

public interface LdapProfileRepository {
    Optional<LdapProfile> findById(Name name, String externalIdAttributeName);
    List<LdapProfile> findAllById(Iterable<Name> names, String externalIdAttributeName);
}
