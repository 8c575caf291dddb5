package de.braretix.justimport.domain;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.BaseLdapPathSource;
import org.springframework.ldap.support.LdapUtils;

/**
 * Utility functions for LDAP operations.
 */
public final class JustLdapUtils {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(JustLdapUtils.class);

    /**
     * Returns the base dn for the import.
     *
     * @param ldapTemplate the ldap template used for the import.
     * @return The base dn used by the ldap template or an empty name if none is present.
     */
    public static LdapName determineLdapBase(final LdapTemplate ldapTemplate) {
        // Only a BaseLdapPathSource exposes a base. Any other context source is treated as having
        // none.
        if (ldapTemplate.getContextSource() instanceof final BaseLdapPathSource baseLdapPathSource) {
            return baseLdapPathSource.getBaseLdapName();
        }
        return LdapUtils.emptyLdapName();
    }

    /**
     * Returns the given {@code dn} with the {@code base} attached if necessary.
     *
     * @param dn The DN that will be normalized.
     * @param base The base that will be attached to the DN.
     * @return the given {@code dn} with the {@code base} attached if necessary.
     * @throws InvalidNameException if the base cannot be attached to the DN.
     */
    public static Name normalizeDn(final Name dn, final Name base) throws InvalidNameException {
        // LdapName indexes RDNs from the right, so startsWith tests the trailing part. For
        // example, cn=a with base dc=ex,dc=com gives cn=a,dc=ex,dc=com. addAll changes dn itself.
        // An empty base returns dn unchanged.
        return dn.startsWith(base) ? dn : dn.addAll(0, base);
    }

    /**
     * Removes the {@code base} from the end of the given {@code dn}, if present.
     *
     * @param dn The DN the base will be removed from.
     * @param base The base to remove.
     * @return the DN without the base, or the given {@code dn} if it does not end with the base.
     */
    public static Name removeBase(final Name dn, final Name base) {
        try {
            final LdapName ldapDn = new LdapName(dn.toString());
            // only strip the base if the dn actually ends with it (RDNs compare ignoring case and spacing)
            if (!ldapDn.startsWith(base)) {
                return dn;
            }
            // getSuffix skips the base.size() rightmost RDNs. For example, cn=a,dc=ex,dc=com minus
            // dc=ex,dc=com gives cn=a.
            return ldapDn.getSuffix(base.size());
        } catch (final InvalidNameException e) {
            // An unparsable dn is logged and returned as given.
            LOG.error("Could not remove base {} from dn {}", base, dn);
            return dn;
        }
    }
}
