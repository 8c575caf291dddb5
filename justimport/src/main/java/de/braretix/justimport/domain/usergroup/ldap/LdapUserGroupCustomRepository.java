package de.braretix.justimport.domain.usergroup.ldap;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * Custom queries for LDAP user groups; every parameter here is declared non-null, so callers must
 * never pass null.
 */
@ParametersAreNonnullByDefault
public interface LdapUserGroupCustomRepository {

	/**
	 * Gets all members of a group.
	 *
	 * @param group
	 *            The group whose members are determined.
	 * @return The group's members.
	 */
	@Nonnull
	Set<Name> getAllMembers(Name group) throws InvalidNameException;

}
