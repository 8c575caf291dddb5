/*
 * Builds one UserGroupImportModel per top-level LDAP group, holding the external ids of the
 * persons reachable through the group and its nested groups. findTopLevelGroups picks the groups.
 * findGroupMembers walks each group with getAllMembersWithSubgroups, which gathers member DNs
 * either by reading each group's member attribute or by searching for entries whose membership
 * attribute names the group. resolveMembers then turns the person DNs into external ids through
 * the profile repository. Resolved profiles are kept in a map shared by all groups of one
 * getImportModels call and cleared at its end.
 */
package de.braretix.justimport.domain.impl.resolver;

import com.google.common.base.Strings;
import com.google.common.collect.Streams;

import de.braretix.justimport.business.UserGroupImportConfig;
import de.braretix.justimport.domain.JustLdapUtils;
import de.braretix.justimport.domain.model.common.ExternalIdField;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;
import de.braretix.justimport.domain.profile.ldap.LdapProfile;
import de.braretix.justimport.domain.profile.ldap.LdapProfileRepository;
import de.braretix.justimport.domain.resolver.LdapQueryResolver;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroup;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroupRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.stereotype.Service;

/**
 * LdapQueryResolverImpl.
 */
@Service
public class LdapQueryResolverImpl implements LdapQueryResolver {

    private static final Logger LOG = LoggerFactory
            .getLogger(LdapQueryResolverImpl.class);

    /**
     * Maps person DNs to profiles already resolved in the current run, so with the cache enabled a
     * person in several groups is fetched once; only successful lookups are stored.
     */
    private final Map<Name, LdapProfile> _profileCache = new HashMap<>();

    private final LdapUserGroupRepository _userGroupRepository;

    private final LdapProfileRepository _profileRepository;

    /**
     * Reads a group's external id using the configured attribute and GUID flag; an empty result
     * makes findGroupMembers skip the group.
     */
    private final Function<LdapUserGroup, Optional<String>> _externalIdSupplier;

    private final UserGroupImportConfig _config;

    private final LdapTemplate _template;

    /**
     * Maps an entry to its DN, extended with the template's base, plus the values of the
     * configured member attribute; entries carrying that attribute are later treated as groups,
     * all others as persons.
     */
    private final ContextMapper<MembersLookupResult> _memberContextMapper;

    /**
     * LdapQueryResolverImpl.
     *
     * @param userGroupRepository
     *            userGroupRepository.
     * @param profileRepository
     *            profileRepository.
     * @param importConfig
     *            importConfig.
     * @param template
     *            template.
     */
    @Autowired
    public LdapQueryResolverImpl(final LdapUserGroupRepository userGroupRepository,
            final LdapProfileRepository profileRepository,
            final UserGroupImportConfig importConfig,
            final LdapTemplate template) {
        _userGroupRepository = userGroupRepository;
        _profileRepository = profileRepository;
        _config = importConfig;
        _template = template;
        _externalIdSupplier = LdapUserGroup.externalIdAccessor(
                new ExternalIdField(importConfig.getExternalIdAttribute(),
                        importConfig.getExternalIdIsGUID()));
        _memberContextMapper = ctx -> {
            final DirContextAdapter context = (DirContextAdapter) ctx;
            return new MembersLookupResult(
                    JustLdapUtils.normalizeDn(context.getDn(),
                            JustLdapUtils.determineLdapBase(template)),
                    context.getStringAttributes(
                            importConfig.getMemberAttribute()));
        };
    }

    @Override
    public final Stream<UserGroupImportModel> getImportModels() {
        final Iterable<LdapUserGroup> topLevelGroups = findTopLevelGroups();
        // toList runs the lazy stream now, so every lookup and cache write happens before the
        // cache is cleared; clearing before the stream is consumed would leave profiles cached
        // into the next call.
        final List<UserGroupImportModel> members = findGroupMembers(
                topLevelGroups).toList();
        _profileCache.clear();
        return members.stream();
    }

    /**
     * Three outcomes: with no filter and an empty base, all groups are returned; with a filter, a
     * query runs with or without a base; a base without a filter is rejected with
     * IllegalArgumentException.
     */
    private Iterable<LdapUserGroup> findTopLevelGroups() {
        final Name searchBaseDn = _config.getUserGroupSearchBaseDn();
        final String filter = _config.getFilter();

        // optimization: if no search base and filter is used
        // one can directly call findAll instead of using query
        if (Strings.isNullOrEmpty(filter) && searchBaseDn.isEmpty()) {
            return _userGroupRepository.findAll();
        }

        // configure query
        final LdapQueryBuilder query = LdapQueryBuilder.query();

        // we always must define search base and filter together!
        if (!searchBaseDn.isEmpty()) {
            query.base(searchBaseDn);
        }
        if (Strings.isNullOrEmpty(filter)) {
            throw new IllegalArgumentException(
                    "You must always use searchBaseDn and filter together! No filter defined.");
        }

        query.filter(filter);

        // execute query
        return _userGroupRepository.findAll(query);
    }

    private Stream<UserGroupImportModel> findGroupMembers(
            final Iterable<LdapUserGroup> topLevelGroups) {
        // Groups are processed lazily, one at a time. A group is dropped, with a log entry, when
        // its external id cannot be read, its name is null, or its DN cannot be combined with the
        // base.
        return Streams.stream(topLevelGroups).map(ldapGroup -> {
            final Optional<String> externalId = _externalIdSupplier
                    .apply(ldapGroup);
            return externalId.map(id -> {
                try {
                    final String name = ldapGroup.getName();
                    if (name == null) {
                        throw new InvalidNameException(
                                String.format("Name for group with id %s was null", id));
                    }
                    final Set<Name> allMembers = getAllMembersWithSubgroups(
                            ldapGroup);
                    return new UserGroupImportModel(id, name,
                            resolveMembers(allMembers));
                } catch (final InvalidNameException e) {
                    LOG.error("Group name or base are invalid.", e);
                }
                // Reached only after an InvalidNameException; the null is filtered out below, like
                // the missing-id case.
                return null;
            }).orElseGet(() -> {
                LOG.warn(
                        "Failed to extract external id of imported "
                                + "ldap group {}. Skipping import.",
                        ldapGroup.getDn());
                return null;
            });
        }).filter(Objects::nonNull);
    }

    /**
     * Walks the group graph with a work set and a visited set, so nested groups are followed to
     * any depth and cycles end. Example: A contains B and person p, and B contains A. The first
     * pass records p and queues B, the second queues A again, and the third finds A visited and
     * only removes it, leaving {p}.
     */
    private Set<Name> getAllMembersWithSubgroups(
            final LdapUserGroup ldapUserGroup) throws InvalidNameException {
        final Name base = JustLdapUtils.determineLdapBase(_template);
        final Name dn = ldapUserGroup.getDn();
        // The DN is made absolute by appending the base when it does not already end with it, e.g.
        // "cn=g,ou=groups" with base "dc=corp,dc=local" becomes "cn=g,ou=groups,dc=corp,dc=local".
        // The member mapper produces DNs of the same absolute form, so visited checks compare like
        // with like.
        final Name topLevelName = JustLdapUtils.normalizeDn(Objects.requireNonNull(dn), base);
        // persons in this set will later be resolved to ExternalId
        final Set<Name> personsFound = new HashSet<>();
        // groups to be visited, already normalized
        final Set<Name> groupsToVisit = new HashSet<>(Set.of(topLevelName));
        final Set<Name> visitedGroups = new HashSet<>();
        // as long we still have sub groups to go - recursion with entries groupsToVisit
        while (!groupsToVisit.isEmpty()) {
            // take this group and lookup all members using the configured attribute
            final Name node = groupsToVisit.stream().findFirst().get();
            if (visitedGroups.contains(node)) {
                // node already has been visited: skip
                groupsToVisit.remove(node);
                continue;
            }
            final Set<MembersLookupResult> subNodes;

            if (_config.useDirectGroupMembers()) {
                // grouping is done top down.
                // group membership is stored in the 'member' attribute. we need to query the group and its members individually.
                subNodes = lookupByMember(node);
            } else {
                // grouping is done bottom up.
                // group membership is stored in the 'memberOf' attribute of the user in the group
                // we need to lookup all users having this group in their 'memberOf' property
                subNodes = lookupByMemberOf(node);
            }
            // persons found
            personsFound.addAll(getPersons(subNodes));
            // groups found
            groupsToVisit.addAll(getGroups(subNodes));
            // The node is removed after addAll, so a group that lists itself as a member does not
            // stay queued.
            groupsToVisit.remove(node);
            visitedGroups.add(node);
        }
        return personsFound;
    }

    /**
     * Reads the group entry, then looks up each DN in its member attribute to learn whether that
     * member is itself a group; a missing group yields an empty set, and missing members are left
     * out.
     */
    private Set<MembersLookupResult> lookupByMember(final Name groupDn) {
        LOG.debug("lookupByMember {}", groupDn);
        // strip the ldap base before the lookup
        final Name dn = JustLdapUtils.removeBase(groupDn, JustLdapUtils.determineLdapBase(_template));

        final MembersLookupResult group;

        try {
            group = _template.lookup(dn,
                    _memberContextMapper);
        } catch(final NameNotFoundException e){
            LOG.warn("Lookup of group \"{}\" failed (no such object). Ignoring.", dn);

            return Set.of();
        }

        // lookup using the member attribute
        return group.getMembers().stream()
            .map(memberDn -> {
                try {
                    return _template.lookup(JustLdapUtils.removeBase(memberDn, JustLdapUtils.determineLdapBase(_template)),
                            _memberContextMapper);
                } catch(final NameNotFoundException e) {
                    LOG.warn("Lookup of member \"{}\" for group \"{}\" failed. Ignoring.", memberDn, dn);

                    // ignore dangling members.
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    /**
     * Searches the whole subtree below the template's base for entries whose membership attribute
     * equals the group's absolute DN, so the DN string must match the form stored in that
     * attribute.
     */
    private Set<MembersLookupResult> lookupByMemberOf(final Name groupDn) {
        LOG.debug("lookupByMemberOf {}", groupDn);

        final int pageSize = _config.getLdapPageSize();
        final String memberAttribute = _config.getMemberAttribute();
        final EqualsFilter memberOfFilter = new EqualsFilter(
                _config.getMembershipAttribute(),
                groupDn.toString());

        final SearchControls searchControls = new SearchControls();
        // The member attribute is requested so the mapper can tell nested groups, which carry it,
        // from persons.
        searchControls.setReturningAttributes(new String[] { "dn",
                memberAttribute });
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // search for entries having the group in their membership attribute

        final List<MembersLookupResult> results = new ArrayList<>();
        if (_config.getUsePagination()) {
            LOG.info("Importing with pagination and a page size of {}.",
                    pageSize);
            final PagedResultsDirContextProcessor paginator = new PagedResultsDirContextProcessor(
                    pageSize);
            // The processor keeps the paging cookie between calls; the same search repeats until
            // the server reports no further page.
            do {
                results.addAll(_template.search("",
                        memberOfFilter.encode(),
                        searchControls,
                        _memberContextMapper,
                        paginator));
            } while (paginator.hasMore());
        } else {
            LOG.info("Importing without pagination");
            results.addAll(_template.search("",
                    memberOfFilter.encode(),
                    searchControls,
                    _memberContextMapper));
        }

        // MembersLookupResult keeps identity equality, so this copy merges no entries; duplicate
        // DNs are merged only when getPersons and getGroups collect the Names into sets.
        return Set.copyOf(results);
    }

    private Set<Name> getPersons(final Set<MembersLookupResult> members) {
        return members.stream().filter(MembersLookupResult::isPerson)
                .map(MembersLookupResult::getDn).collect(Collectors.toSet());
    }

    private Set<Name> getGroups(final Set<MembersLookupResult> members) {
        return members.stream().filter(MembersLookupResult::isGroup)
                .map(MembersLookupResult::getDn).collect(Collectors.toSet());
    }

    /**
     * Persons whose profile cannot be found or lacks an external id contribute nothing, so a group
     * can end up with fewer ids than persons found.
     */
    private Set<ExternalId> resolveMembers(final Set<Name> members) {
        return members.stream()
                .flatMap(name -> resolveMember(name).stream())
                .map(LdapProfile::getExternalId)
                .collect(Collectors.toSet());
    }

    private Optional<LdapProfile> resolveMember(final Name name) {
        // With the cache off, every occurrence of a person in any group triggers a fresh
        // repository lookup.
        if (!_config.getProfileCacheEnabled()) {
            return resolveMemberFromLdap(name);
        }
        return resolvePotentiallyCachedMember(name);
    }

    private Optional<LdapProfile> resolvePotentiallyCachedMember(
            final Name name) {

        final LdapProfile cachedProfile = _profileCache.get(name);
        if (cachedProfile != null) {
            return Optional.of(cachedProfile);
        }

        // Misses are not cached, so a person who is not found is queried again each time they
        // appear.
        final Optional<LdapProfile> profile = resolveMemberFromLdap(name);
        profile.ifPresent(
                ldapProfile -> _profileCache.put(name, ldapProfile));
        return profile;
    }

    private Optional<LdapProfile> resolveMemberFromLdap(final Name name) {
        return _profileRepository.findById(name,
                _config.getExternalIdAttribute());
    }
}
