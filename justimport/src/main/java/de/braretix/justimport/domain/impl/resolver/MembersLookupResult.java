/*
 * Holds one looked-up LDAP entry's DN and, if present, its member values, and classifies the entry
 * as a group or a person by whether those values exist.
 */
package de.braretix.justimport.domain.impl.resolver;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Name;

import org.jspecify.annotations.Nullable;
import org.springframework.ldap.support.LdapUtils;

public class MembersLookupResult {
    private final Name _dn;

    private final @Nullable Set<Name> _members;

    public MembersLookupResult(final Name dn, final String @Nullable [] members) {
        _dn = dn;
        // A null array marks a person; a non-null array, even an empty one, marks a group, and
        // each value is parsed into an LdapName.
        _members = members == null ? null
                : Arrays.stream(members).map(LdapUtils::newLdapName)
                        .collect(Collectors.toSet());
    }

    public Name getDn() {
        return _dn;
    }

    public Set<Name> getMembers() {
        return _members == null ? Set.of() : _members;
    }

    public boolean isGroup() {
        return _members != null;
    }

    public boolean isPerson() {
        return _members == null;
    }
}
