/*
 * Builds an LdapQueryResolverImpl over the test directory from a search base, a filter and a
 * member mode, and turns its import models into a map from group name to member id strings. The
 * tests check that the map is the same in both member modes, that an empty search base still
 * searches when a filter is set, and that a search base with an empty filter makes the resolver
 * throw.
 */
package de.braretix.justimport.domain.impl.resolver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.business.UserGroupImportConfigImpl;
import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;
import de.braretix.justimport.domain.profile.ldap.LdapProfileRepository;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroupRepository;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.support.LdapUtils;

/** The resolver's search and member rules on stubs/ldap/justimport.ldif. */
class LdapQueryResolverImplTest extends IntegrationTest {

    /**
     * Expected members, written as AbstractId.asString renders them, because that is the form the
     * sets from membersByGroup hold.
     */
    private static final String ALICE = "PROFILE,00000000-0000-0000-0000-00000000100b@example.com";
    private static final String BOB = "PROFILE,00000000-0000-0000-0000-00000000100c@example.com";
    private static final String CAROL = "PROFILE,00000000-0000-0000-0000-00000000100d@example.com";
    private static final String DAVE = "PROFILE,00000000-0000-0000-0000-00000000100e@example.com";

    @Autowired
    private LdapUserGroupRepository _groups;

    @Autowired
    private LdapProfileRepository _profiles;

    @Autowired
    private LdapTemplate _template;

    /**
     * Only the search base, filter and member mode vary; the other config arguments are fixed
     * here. Collectors.toMap throws IllegalStateException on two models with the same name, so a
     * duplicated group name also fails the test.
     */
    private Map<String, Set<String>> membersByGroup(final String searchBase, final String filter,
            final boolean useDirectGroupMembers) {
        final UserGroupImportConfigImpl config = new UserGroupImportConfigImpl("objectGUID", filter, "memberOf", "member",
                LdapUtils.newLdapName(searchBase), useDirectGroupMembers, 1000, false, true, null);
        return new LdapQueryResolverImpl(_groups, _profiles, config, _template).getImportModels()
                .collect(Collectors.toMap(UserGroupImportModel::getName, model -> model.getMembers().stream()
                        .map(AbstractId::asString).collect(Collectors.toSet())));
    }

    @Test
    void membersOfNestedGroupsAreIncludedByMemberOfAndByMemberAttribute() {
        final Map<String, Set<String>> expected = Map.of(
                "Engineering", Set.of(ALICE, BOB, CAROL),
                "Platform team", Set.of(CAROL),
                "Sales", Set.of(ALICE, DAVE));
        // Carol is under both Engineering and Platform team, and the same map is expected for both
        // member modes. Nested members therefore have to come out through memberOf and through the
        // member attribute alike.
        assertThat(membersByGroup("ou=groups", "(objectClass=groupOfNames)", false)).isEqualTo(expected);
        assertThat(membersByGroup("ou=groups", "(objectClass=groupOfNames)", true)).isEqualTo(expected);
    }

    @Test
    void filterWithoutSearchBaseSearchesTheWholeDirectory() {
        // An empty string goes to LdapUtils.newLdapName as an empty name, so only the filter
        // limits the search: (cn=sales) yields just Sales.
        assertThat(membersByGroup("", "(cn=sales)", false)).containsOnlyKeys("Sales");
    }

    @Test
    void searchBaseWithoutFilterIsRejected() {
        assertThatThrownBy(() -> membersByGroup("ou=groups", "", false))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("searchBaseDn and filter together");
    }
}
