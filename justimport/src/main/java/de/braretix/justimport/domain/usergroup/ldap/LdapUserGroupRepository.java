/*
 * Provides standard Spring Data LDAP repository operations for LdapUserGroup through the custom
 * mapper. The constructor also installs that mapper on the given LdapTemplate, so the template's
 * own queries map groups the same way.
 */
package de.braretix.justimport.domain.usergroup.ldap;

import org.springframework.data.ldap.repository.support.SimpleLdapRepository;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.stereotype.Service;

@Service
public class LdapUserGroupRepository extends SimpleLdapRepository<LdapUserGroup> {

    public LdapUserGroupRepository(final LdapTemplate ldapOperations, LdapUserGroupObjectDirectoryMapper mapper) {
        super(ldapOperations, mapper, LdapUserGroup.class);
        ldapOperations.setObjectDirectoryMapper(mapper);
    }
}
