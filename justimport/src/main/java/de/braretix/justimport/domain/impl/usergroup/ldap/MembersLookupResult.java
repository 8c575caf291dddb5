/*
 * Holds one LDAP search hit: its DN and the values of its member attribute. A null member array
 * marks a person, and any non-null array, even an empty one, marks a group. The array is cloned on
 * the way in and out, so callers cannot alter the stored copy.
 */
package de.braretix.justimport.domain.impl.usergroup.ldap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.naming.Name;

@ParametersAreNonnullByDefault
public class MembersLookupResult {

	private final Name _dn;
	private final String[] _members;

	public MembersLookupResult(final Name dn, @Nullable final String[] members) {
		super();
		_dn = dn;
		_members = members == null ? null : members.clone();
	}

	@Nonnull
	public Name getDn() {
		return _dn;
	}

	@CheckForNull
	public String[] getMembers() {
		return _members == null ? null : _members.clone();
	}

	public boolean isGroup() {
		return _members != null;
	}

	public boolean isPerson() {
		return _members == null;
	}
}
