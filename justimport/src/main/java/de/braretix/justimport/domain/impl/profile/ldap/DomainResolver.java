/*
 * Turns an LDAP distinguished name into a dotted domain string, unless a configured default domain
 * overrides every name. The constructor turns an empty default into null, so only a non-empty
 * default short-circuits getDomain.
 */
package de.braretix.justimport.domain.impl.profile.ldap;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the domain of ldap names.
 */
public class DomainResolver {

    private static final Joiner JOINER = Joiner.on('.').skipNulls();

    private final @Nullable String _defaultDomain;

    /**
     * DomainResolver.
     *
     * @param defaultDomain The default domain to be used for ldap
     *                      profiles.
     */
    public DomainResolver(final @Nullable String defaultDomain) {
        _defaultDomain = Strings.emptyToNull(defaultDomain);
    }

    /**
     * Example: for "cn=a,ou=x,dc=corp,dc=local" the RDN list runs rightmost first (dc=local,
     * dc=corp, ou=x, cn=a), so keeping the dc entries gives [local, corp] and reversing yields
     * "corp.local". Values are escaped, so a dc value containing a comma keeps its backslash.
     */
    public String getDomain(final Name distinguishedName)
            throws InvalidNameException {
        if (_defaultDomain != null) {
            return _defaultDomain;
        }

        final LdapName dn;
        if (distinguishedName instanceof LdapName ln) {
            dn = ln;
        } else {
            dn = new LdapName(distinguishedName.toString());
        }

        final ImmutableList<String> domain = dn.getRdns().stream()
                .filter(rdn -> rdn.getType().equalsIgnoreCase("dc"))
                .map(Rdn::getValue)
                .map(Rdn::escapeValue)
                .collect(ImmutableList.toImmutableList());

        if (!domain.isEmpty()) {
            return JOINER.join(Lists.reverse(domain));
        }

        // Reached when the name has no dc component, for instance a name relative to the base such
        // as "cn=a,ou=x".
        throw new InvalidNameException(
                "Failed to extract domain from dn: "
                        + "No domain part found in dn "
                        + distinguishedName);
    }
}
