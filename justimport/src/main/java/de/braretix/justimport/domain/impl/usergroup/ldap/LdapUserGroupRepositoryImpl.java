/*
 * Collects every person in an LDAP group, following nested groups to any depth. getAllMembers
 * normalizes the group DN, then a worklist loop calls lookupMembers once per group. Each search
 * finds entries whose membership attribute names that group, and the context mapper turns them
 * into MembersLookupResult, which splits them into persons and further groups. A visited set keeps
 * cyclic or repeated nesting from being queried twice.
 */
package de.braretix.justimport.domain.impl.usergroup.ldap;

import com.google.common.collect.ImmutableSet;

import de.braretix.justimport.domain.JustLdapUtils;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroupCustomRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class LdapUserGroupRepositoryImpl implements LdapUserGroupCustomRepository {

	private static final Logger LOG = LoggerFactory.getLogger(LdapUserGroupRepositoryImpl.class);

	private final LdapTemplate _ldapTemplate;
	private final LdapName _ldapBase;

	/**
	 * Turns each search hit into its DN and its raw member values, whose presence marks a group.
	 * The DN is normalized against _ldapBase in the same way as the input DN, so both compare
	 * equal in the visit sets.
	 */
	private final ContextMapper<MembersLookupResult> _contextMapper;

	/**
	 * Attribute compared against the group DN in searches; it comes from configuration and
	 * defaults to memberOf.
	 */
	private final String _membershipAttribute;

	@Autowired
	public LdapUserGroupRepositoryImpl(final LdapTemplate ldapTemplate, //
			@Value("${just.import.usergroup.ldap.membershipAttribute:memberOf}") final String membershipAttribute) {
		super();
		_ldapTemplate = ldapTemplate;
		_ldapBase = JustLdapUtils.determineLdapBase(_ldapTemplate);
		_contextMapper = ctx -> {
			DirContextAdapter context = (DirContextAdapter) ctx;
			return new MembersLookupResult(JustLdapUtils.normalizeDn(context.getDn(), _ldapBase),
					context.getStringAttributes("member"));
		};
		_membershipAttribute = membershipAttribute;
	}

	@Override
	public Set<Name> getAllMembers(final Name groupDN) throws InvalidNameException {
		// Normalized with the same base as the search results, so the start group matches entries
		// that later appear in visitedGroups.
		Name normalizedDn = JustLdapUtils.normalizeDn(groupDN, _ldapBase);
		return getAllMembersWithSubgroups(normalizedDn);
	}

	@Nonnull
	private Set<MembersLookupResult> lookupMembers(final Name groupDN) {
		// Searches the whole subtree below the template's base for entries whose membership
		// attribute equals this group's DN. Only dn and member are requested, because the mapper
		// reads nothing else.
		Filter memberOfFilter = new EqualsFilter(_membershipAttribute, groupDN.toString());
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningAttributes(new String[] { "dn", "member" });
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		List<MembersLookupResult> search = _ldapTemplate.search("", memberOfFilter.encode(), searchControls,
				_contextMapper);
		return search.stream() //
				.collect(ImmutableSet.toImmutableSet());
	}

	@Nonnull
	private Set<Name> getAllMembersWithSubgroups(final Name topLevelName) {
		Set<Name> personsFound = new HashSet<>();
		Set<Name> groupsToVisit = new HashSet<>(Set.of(topLevelName));
		Set<Name> visitedGroups = new HashSet<>();

		// Each pass takes an arbitrary pending group, drops it if it was already queried, and
		// otherwise queries it once. Example: A holds person p and group B, and B holds person q
		// and in turn contains A. A yields {p} and {B}, B yields {q} and {A}, then A is dropped as
		// visited, giving {p, q} after two queries.
		while (!groupsToVisit.isEmpty()) {
			final Name node = groupsToVisit.stream().findFirst().get();
			if (visitedGroups.contains(node)) {
				groupsToVisit.remove(node);
				continue;
			}

			Set<MembersLookupResult> subNodes = lookupMembers(node);
			personsFound.addAll(getPersons(subNodes));
			groupsToVisit.addAll(getGroups(subNodes));

			groupsToVisit.remove(node);
			visitedGroups.add(node);
		}
		// The visited count equals the number of searches made, one per distinct group.
		LOG.info("Made {} ldap queries to resolve group {}", visitedGroups.size(), topLevelName);
		return personsFound;
	}

	@Nonnull
	private Set<Name> getPersons(Set<MembersLookupResult> members) {
		return members.stream() //
				.filter(MembersLookupResult::isPerson) //
				.map(MembersLookupResult::getDn) //
				.collect(Collectors.toSet());
	}

	@Nonnull
	private Set<Name> getGroups(Set<MembersLookupResult> members) {
		return members.stream() //
				.filter(MembersLookupResult::isGroup) //
				.map(MembersLookupResult::getDn) //
				.collect(Collectors.toSet());
	}
}
