package de.braretix.justimport.domain.resolver;

import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;

import java.util.stream.Stream;

/**
 * Supplies the user groups read from LDAP, already turned into import models.
 */
public interface LdapQueryResolver {

    /**
     * Queries the ldap database and returns a stream of {@link UserGroupImportModel}.
     *
     * @return a {@link Stream} with the results of the query.
     */
    Stream<UserGroupImportModel> getImportModels();
}
