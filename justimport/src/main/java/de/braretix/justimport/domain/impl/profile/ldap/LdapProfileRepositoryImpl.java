/*
 * Looks up single LDAP entries by distinguished name and maps each one to an LdapProfile holding
 * the entry's DN, its external id and a domain. findAllById calls findById for each name, findById
 * calls findByDN, and findByDN runs the lookup through the mapper built in the constructor. An
 * entry without an external id makes the mapper throw a private exception, which findByDN turns
 * into null; findById then returns an empty Optional, and the name is dropped from findAllById's
 * list.
 */
package de.braretix.justimport.domain.impl.profile.ldap;

import com.google.common.collect.Streams;

import de.braretix.justimport.business.ProfileImportConfig;
import de.braretix.justimport.domain.JustLdapUtils;
import de.braretix.justimport.domain.model.common.ExternalIdField;
import de.braretix.justimport.domain.model.common.LDAPExternalIdUtil;
import de.braretix.justimport.domain.profile.ldap.LdapProfile;
import de.braretix.justimport.domain.profile.ldap.LdapProfileRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.Name;
import javax.naming.ldap.LdapName;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Optionals;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Repository;

/**
 * LdapProfileRepositoryImpl.
 */
@Repository
public class LdapProfileRepositoryImpl implements LdapProfileRepository {

    /** Logger. */
    private static final Logger LOG = LoggerFactory
            .getLogger(LdapProfileRepositoryImpl.class);

    /**
     * "*" asks the server for all user attributes; the external id attribute is also requested by
     * name, so it comes back even when the wildcard does not cover it.
     */
    private static final String USER_ATTRIBUTES_WILDCARD = "*";

    private final LdapTemplate _ldapTemplate;

    private final DomainResolver _domainResolver;

    private final ContextMapper<LdapProfile> _contextMapper;

    /**
     * Base DN of the template's context source, or an empty name when the source exposes none; it
     * decides both how DNs are made relative and where the domain is read from.
     */
    private final LdapName _ldapBase;

    /**
     * LdapProfileRepositoryImpl.
     *
     * @param ldapTemplate
     *            ldapTemplate.
     * @param profileImportConfig
     *            profileImportConfig.
     */
    @Autowired
    public LdapProfileRepositoryImpl(final LdapTemplate ldapTemplate,
            final ProfileImportConfig profileImportConfig) {
        _ldapTemplate = ldapTemplate;
        _domainResolver = new DomainResolver(
                profileImportConfig.getDefaultDomain());
        _ldapBase = JustLdapUtils.determineLdapBase(_ldapTemplate);
        _contextMapper = ctx -> {
            final DirContextAdapter context = (DirContextAdapter) ctx;
            final String externalId = LDAPExternalIdUtil.getExternalIdAsString(context,
                    new ExternalIdField(
                            profileImportConfig.getExternalIdAttribute(),
                            profileImportConfig.getExternalIdIsGUID()));
            if (externalId == null) {
                LOG.warn("Could not determine an externalId for the dn: {}",
                        context.getDn());
                throw new MissingExternalIdException();
            }
            // With a non-empty base every profile gets the domain derived from the base, e.g. base
            // "dc=corp,dc=local" gives "corp.local" for all entries; only with an empty base is
            // the entry's own DN searched for dc components.
            return new LdapProfile(context.getDn(), externalId,
                    _domainResolver.getDomain(
                            _ldapBase.isEmpty() ? context.getDn() : _ldapBase));
        };
    }

    public @Nullable LdapProfile findByDN(final Name dn, final String externalIdAttributeName)
            throws NamingException {
        final String[] selectAttributes = {
                LdapProfileRepositoryImpl.USER_ATTRIBUTES_WILDCARD,
                externalIdAttributeName };
        try {
            // The template resolves names against its base, so the base prefix is removed first;
            // e.g. "cn=a,dc=corp,dc=local" with base "dc=corp,dc=local" is looked up as "cn=a".
            return _ldapTemplate.lookup(LdapUtils.removeFirst(dn, _ldapBase),
                    selectAttributes, _contextMapper);
        } catch (final MissingExternalIdException e) {
            // Entries lacking an external id are treated as absent rather than as errors.
            return null;
        }
    }

    private static final class MissingExternalIdException
            extends RuntimeException {

        private static final long serialVersionUID = 1L;
    }

    @Override
    public Optional<LdapProfile> findById(final Name name, final String externalIdAttributeName) {
        // NameNotFoundException is a subclass of NamingException, so it is caught first: a missing
        // entry becomes an empty result, while any other naming failure is logged and rethrown.
        try {
            LOG.debug("findById: {} - {}", name, externalIdAttributeName);
            return Optional.ofNullable(findByDN(name, externalIdAttributeName));
        } catch (final NameNotFoundException e) {
            LOG.info("Name not found: {}", name);
        } catch (final NamingException e) {
            LOG.error("Could not process ldap profile for name: {}", name, e);
            throw e;
        }
        return Optional.empty();
    }

    @Override
    public List<LdapProfile> findAllById(final Iterable<Name> names, final String externalIdAttributeName) {
        // Keeps the input order and leaves out names that were not found or had no external id, so
        // the list can be shorter than the input.
        return Streams.stream(names)
                .map(name -> findById(name, externalIdAttributeName))
                .flatMap(Optionals::toStream)
                .collect(Collectors.toList());
    }
}
