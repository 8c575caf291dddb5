/*
 * Runs the LDAP user group import over HTTP against the in-memory directory and reads back what
 * reached Kafka. Stored external id mappings link directory entries to profiles. The import
 * resolves members through these mappings and stores one mapping per group, whose id the member
 * keys PROFILE,<profile id>@<group id> carry. Editing an entry and importing again checks that
 * group ids stay stable and that members who left are tombstoned. The second test fills the tables
 * directly and republishes per import method.
 */
package de.braretix.justimport.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.persistence.ExternalIdMappingRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The LDAP user group import against the in-memory LDAP (stubs/ldap/justimport.ldif) and the republish. */
class ImportControllerTest extends IntegrationTest {

    private static final String MEMBER_TOPIC = "just.people.import.userGroupMembers";
    private static final String BOB = "uid=bob,ou=people,dc=example,dc=com";
    private static final String ENGINEERING = "cn=engineering,ou=groups,dc=example,dc=com";

    @Autowired
    private ExternalIdMappingRepository _mappings;

    @Autowired
    private InMemoryDirectoryServer _directory;

    /** The objectGUID of the LDIF's entry number n, as the import formats it. */
    private static String guid(final int n) {
        // For n = 11, 0x1000 + 11 is 0x100b, which gives ...00000000100b. n must stay below 0xF000
        // so the hex part keeps four digits and the last group keeps twelve.
        return "00000000-0000-0000-0000-00000000" + Integer.toHexString(0x1000 + n);
    }

    private void mapProfile(final TenantId tenantId, final long profileId, final int entry) {
        // Links directory entry number entry to a numeric profile id under the LDAP system, with
        // type PROFILE.
        _mappings.store(new ExternalIdMapping(tenantId, new ExternalSystemId("LDAP"), ProfileId.fromLongId(profileId),
                new ExternalId(guid(entry), "example.com", ItemType.PROFILE)));
    }

    private String groupId(final TenantId tenantId, final int entry) {
        // Reads the mapping that the import stored for a group entry; orElseThrow fails the test
        // when the import created none.
        return _mappings.getByExternalId(tenantId, new ExternalSystemId("LDAP"),
                new ExternalId(guid(entry), ItemType.USER_GROUP)).orElseThrow().getInternalId().asString();
    }

    /** The member keys of the group that the member topic holds now, with whether each is live. */
    private static Map<String, Boolean> memberKeys(final String groupId) {
        final Map<String, Boolean> keys = new HashMap<>();
        for (final ConsumerRecord<String, String> record : readTopic(MEMBER_TOPIC)) {
            // Records come in topic order, so put keeps the last value per key: true for a live
            // member, false where the last record is a tombstone.
            if (record.key().endsWith("@" + groupId)) {
                keys.put(record.key(), record.value() != null);
            }
        }
        return keys;
    }

    @Test
    void importPublishesGroupsAndMappedMembersAndTombstonesMembersThatLeft() throws Exception {
        final TenantId tenantId = TenantId.random();
        // Maps entries 11 to 13 to profiles 1 to 3. The successfulMembers count of 5 expected
        // below is three members in entry 1's group plus one in each of the groups of entries 2
        // and 3, as the topic checks confirm.
        mapProfile(tenantId, 1, 11);
        mapProfile(tenantId, 2, 12);
        mapProfile(tenantId, 3, 13);
        // dave (entry 14) has no profile mapping; cn=legacy has no objectGUID

        mvc.perform(get("/internal/import/userGroups/" + tenantId.getId()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.insertedGroups").value(3))
                .andExpect(jsonPath("$.updatedGroups").value(0))
                .andExpect(jsonPath("$.successfulMembers").value(5))
                .andExpect(jsonPath("$.skipped").value(1))
                .andExpect(jsonPath("$.errors").value(0));
        final String engineering = groupId(tenantId, 1);
        // Tombstones have null values and are dropped here. Keeping only values that contain this
        // tenant's id isolates this run, and the set holds one line per distinct key and value,
        // which gives three lines for the three inserted groups.
        final Set<String> groupRecords = readTopic("just.people.import.userGroup").stream()
                .filter(record -> record.value() != null && record.value().contains(tenantId.getId().toString()))
                .map(record -> record.key() + " " + record.value())
                .collect(Collectors.toSet());
        assertThat(groupRecords).contains(engineering + " {\"name\":\"Engineering\",\"tenantId\":\"" + tenantId
                + "\",\"importMethod\":\"LDAP\"}").hasSize(3);
        // isEqualTo also proves that no other key of this group exists, whether live or
        // tombstoned.
        assertThat(memberKeys(engineering)).isEqualTo(Map.of("PROFILE,1@" + engineering, true,
                "PROFILE,2@" + engineering, true, "PROFILE,3@" + engineering, true));
        assertThat(memberKeys(groupId(tenantId, 2))).containsOnlyKeys("PROFILE,3@" + groupId(tenantId, 2));
        assertThat(memberKeys(groupId(tenantId, 3))).containsOnlyKeys("PROFILE,1@" + groupId(tenantId, 3));

        // Removing memberOf from bob's entry takes profile 2 out of entry 1's group. The next
        // import therefore reports 4 members instead of 5 and updates the 3 existing groups.
        _directory.modify(BOB, new Modification(ModificationType.DELETE, "memberOf", ENGINEERING));
        try {
            mvc.perform(get("/internal/import/userGroups/" + tenantId.getId()))
                    .andExpect(jsonPath("$.insertedGroups").value(0))
                    .andExpect(jsonPath("$.updatedGroups").value(3))
                    .andExpect(jsonPath("$.successfulMembers").value(4));
        } finally {
            // Restoring the attribute in finally brings the shared directory back to the LDIF
            // state even when an expectation fails.
            _directory.modify(BOB, new Modification(ModificationType.ADD, "memberOf", ENGINEERING));
        }
        assertThat(groupId(tenantId, 1)).isEqualTo(engineering);
        // Profile 2's key is still present with false, because its last record is a tombstone
        // rather than the key being absent.
        assertThat(memberKeys(engineering)).isEqualTo(Map.of("PROFILE,1@" + engineering, true,
                "PROFILE,2@" + engineering, false, "PROFILE,3@" + engineering, true));
    }

    @Test
    void republishSendsTheMembersOfStoredGroupsOfTheImportMethod() throws Exception {
        final UUID tenant = UUID.randomUUID();
        // The remainder lies strictly between -1e9 and 1e9, so Math.abs yields 0 to 999,999,999
        // without overflow.
        final long profileId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L);
        final UUID profile = UUID.randomUUID();
        jdbc.update("INSERT INTO profile (uuid, id, tenant_id, email, full_name, first_name, last_name, active, blocked,"
                + " deleted, created_at, updated_at) VALUES (?, ?, ?, 'r@example.com', 'R R', 'R', 'R', true, false, false,"
                + " now(), now())", profile, profileId, tenant);
        final Map<String, String> keys = new HashMap<>();
        for (final String method : new String[] {"SCIM", "LDAP"}) {
            final UUID group = UUID.randomUUID();
            jdbc.update("INSERT INTO user_group (id, name, tenant_id, is_all_tenant_users_group, import_method, created_at,"
                    + " updated_at) VALUES (?, ?, ?, false, ?, now(), now())", group, method, tenant, method);
            // The member row holds the profile's uuid, but the expected key carries the numeric id
            // of that profile row.
            jdbc.update("INSERT INTO user_group_member (profile_id, user_group_id, created_at, updated_at)"
                    + " VALUES (?, ?, now(), now())", profile, group);
            keys.put(method, "PROFILE," + profileId + "@USER_GROUP," + group);
        }

        // With method=LDAP only the LDAP group's member is sent: one record for its key and none
        // for the SCIM key.
        mvc.perform(post("/internal/import/userGroups/republish").param("method", "LDAP"))
                .andExpect(status().isOk()).andExpect(content().string("true"));
        assertThat(memberRecords(keys.get("LDAP"))).isEqualTo(1);
        assertThat(memberRecords(keys.get("SCIM"))).isZero();

        // Without a method both groups are republished, which adds one record to each key: LDAP
        // reaches 2 and SCIM reaches 1.
        mvc.perform(post("/internal/import/userGroups/republish")).andExpect(content().string("true"));
        assertThat(memberRecords(keys.get("LDAP"))).isEqualTo(2);
        assertThat(memberRecords(keys.get("SCIM"))).isEqualTo(1);
    }

    private static long memberRecords(final String key) {
        // Counts records rather than keys, so each republish of the same member adds one;
        // tombstones are left out.
        return readTopic(MEMBER_TOPIC).stream().filter(record -> record.key().equals(key) && record.value() != null).count();
    }
}
