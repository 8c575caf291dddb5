/*
 * Tests the consumers for profiles, user groups and field mappings in two ways. End to end,
 * records are sent to the topics and the database is polled with Awaitility. Directly,
 * ConsumerRecords are handed to a processor or listener, and the effect is checked at once because
 * those calls run synchronously. The field-mapping tests also read just.import.user.attributes to
 * see the attribute records published for each user, both after a mapping arrives and after a SCIM
 * PATCH. One test briefly renames two tables and restores them in a finally block, so any later
 * test depends on that restore.
 */
package de.braretix.justimport.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.common.collect.ImmutableListMultimap;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.business.profile.ScimFieldMappingService;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.kafka.model.KafkaFieldMapping;
import de.braretix.justimport.kafka.model.KafkaProfile;
import de.braretix.justimport.kafka.model.KafkaProfileDeserializer;
import de.braretix.justimport.kafka.model.KafkaUserGroup;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;

/** The consumers of just.persons, just.people.userGroup and just.import.fieldMapping. */
class KafkaConsumersTest extends IntegrationTest {

    /**
     * Upper bound for each await on records consumed asynchronously; await polls the condition
     * until it holds and fails once this time has passed.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);

    @Autowired
    private ProfileConsumerRecordProcessor _profileProcessor;

    @Autowired
    private UserGroupConsumerRecordProcessor _userGroupProcessor;

    @Autowired
    private UserGroupConsumer _userGroupConsumer;

    @Autowired
    private ProfileConsumer _profileConsumer;

    @Autowired
    private ScimFieldMappingService _fieldMappingService;

    /**
     * Fixes the name, the image and the flags (active true, blocked false, deleted false), so a
     * test can change a single field by string replace.
     */
    private static String profileJson(final long id, final UUID uid, final UUID tenantId, final String email) {
        return "{\"id\":\"" + id + "\",\"uid\":\"" + uid + "\",\"tenantId\":\"" + tenantId + "\",\"email\":\"" + email
                + "\",\"fullName\":\"Ann Lee\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"imageUrl\":\"/img/ann.png\","
                + "\"active\":true,\"blocked\":false,\"deleted\":false}";
    }

    /**
     * Uses the same deserializer as the consumer, so direct processRecord calls get a KafkaProfile
     * just like one read from the topic.
     */
    private static KafkaProfile profile(final String json) {
        return new KafkaProfileDeserializer().deserialize("just.persons", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * queryForObject throws unless exactly one row matches, so this also asserts that createUser
     * left a single profile row.
     */
    private long profileId(final String uid) {
        return jdbc.queryForObject("SELECT id FROM profile WHERE uuid = ?::uuid", Long.class, uid);
    }

    /**
     * Uses queryForList, so a deleted profile yields null instead of an exception; the await in
     * the first test polls for that null.
     */
    private @Nullable String email(final String uid) {
        final List<String> emails = jdbc.queryForList("SELECT email FROM profile WHERE uuid = ?::uuid", String.class, uid);
        return emails.isEmpty() ? null : emails.getFirst();
    }

    @Test
    void personsUpdateAndDeleteKnownProfiles() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String uid = createUser(tenantId, "ann", "CC");
        final long id = profileId(uid);

        // Both the record key and the body id are the numeric profile id, while uid is the UUID
        // that createUser returned.
        send("just.persons", String.valueOf(id), profileJson(id, UUID.fromString(uid), tenantId.getId(), "ann.lee@example.com"));
        await().atMost(WAIT).until(() -> "ann.lee@example.com".equals(email(uid)));
        assertThat(jdbc.queryForObject("SELECT image_url FROM profile WHERE uuid = ?::uuid", String.class, uid)).isEqualTo("/img/ann.png");

        // A null value is a tombstone. After it, the profile row and its scim_user_resource rows
        // are expected to be gone.
        send("just.persons", String.valueOf(id), null);
        await().atMost(WAIT).until(() -> email(uid) == null);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM scim_user_resource WHERE profile_id = ?::uuid", Integer.class,
                uid)).isZero();
    }

    @Test
    void personsRecordsWithoutTenantUidOrEmailOrOfUnknownProfilesAreIgnored() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String uid = createUser(tenantId, "bob", "CC");
        final long id = profileId(uid);
        final UUID tenant = tenantId.getId();
        final String json = profileJson(id, UUID.fromString(uid), tenant, "changed@example.com");
        // Four variants: three each drop one of tenantId, uid or email, and one swaps the uid for
        // a random one. Every removal includes the trailing comma, so the JSON stays valid. No
        // variant may change the stored email.
        for (final String ignored : List.of(json.replace("\"tenantId\":\"" + tenant + "\",", ""),
                json.replace("\"uid\":\"" + uid + "\",", ""), json.replace("\"email\":\"changed@example.com\",", ""),
                json.replace(uid, UUID.randomUUID().toString()))) {
            _profileProcessor.processRecord(new ConsumerRecord<>("just.persons", 0, 0, String.valueOf(id),
                    profile(ignored)));
        }
        // The email from createUser is still there, and no profile anywhere took the new address.
        assertThat(email(uid)).isEqualTo("bob@example.com");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM profile WHERE email = 'changed@example.com'", Integer.class)).isZero();

        // The full record with deleted set to true removes the profile, so the flag acts like a
        // tombstone.
        _profileProcessor.processRecord(new ConsumerRecord<>("just.persons", 0, 0, String.valueOf(id),
                profile(json.replace("\"deleted\":false", "\"deleted\":true"))));
        assertThat(email(uid)).isNull();
    }

    @Test
    void userGroupRecordsRemoveTheGroupOnlyWhenTombstoned() {
        final UserGroupId groupId = UserGroupId.random();
        // Inserts the group straight into the table with a random tenant.
        jdbc.update("INSERT INTO user_group (id, name, tenant_id, is_all_tenant_users_group, created_at, updated_at)"
                + " VALUES (?, 'G', ?, false, now(), now())", groupId.getId(), UUID.randomUUID());
        // A non-null record with another name and another tenant leaves the row unchanged.
        _userGroupProcessor.processRecord(new ConsumerRecord<>("just.people.userGroup", 0, 0, groupId.asString(),
                new KafkaUserGroup(groupId, "G renamed", TenantId.random(), false)));
        assertThat(jdbc.queryForObject("SELECT name FROM user_group WHERE id = ?", String.class, groupId.getId())).isEqualTo("G");

        // Only this tombstone, read asynchronously from the topic, removes the row.
        send("just.people.userGroup", groupId.asString(), null);
        await().atMost(WAIT).until(() ->
                jdbc.queryForObject("SELECT count(*) FROM user_group WHERE id = ?", Integer.class, groupId.getId()) == 0);
    }

    @Test
    void listenersPassDatabaseFailuresOnForTheErrorHandlerToRetry() {
        // Renaming the tables makes every SQL statement on them fail while the database stays up.
        // Each listen call must then let DataAccessException escape instead of swallowing it. The
        // finally block restores both names for the tests that follow.
        jdbc.execute("ALTER TABLE user_group RENAME TO user_group_away");
        jdbc.execute("ALTER TABLE profile RENAME TO profile_away");
        try {
            // Each listen call gets a tombstone, so it has to reach the renamed table.
            assertThatThrownBy(() -> _userGroupConsumer.listen(new ConsumerRecord<>("just.people.userGroup", 0, 0,
                    UserGroupId.random().asString(), null))).isInstanceOf(DataAccessException.class);
            assertThatThrownBy(() -> _profileConsumer.listen(new ConsumerRecord<>("just.persons", 0, 0, "1", null)))
                    .isInstanceOf(DataAccessException.class);
        } finally {
            jdbc.execute("ALTER TABLE user_group_away RENAME TO user_group");
            jdbc.execute("ALTER TABLE profile_away RENAME TO profile");
        }
    }

    @Test
    void fieldMappingIsStoredAndTheTenantsUsersAttributesArePublished() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String uid = createUser(tenantId, "cid", "CC-9");
        // Version 2 maps userName to login, the extension's costCenter to cost and title to
        // jobTitle; createdBy comes as the string "7".
        final String mapping = "{\"version\":2,\"tenantId\":\"" + tenantId.getId() + "\",\"mapping\":{\"userName\":[\"login\"],"
                + "\"" + EXTENSION + ":costCenter\":[\"cost\"],\"title\":[\"jobTitle\"]},\"createdAt\":1700000000,\"createdBy\":\"7\"}";

        send("just.import.fieldMapping", tenantId.getId().toString(), mapping);
        // Expected record: login filled from the user's email, cost from the cost center that
        // createUser set, and jobTitle present with null. The keys appear in the order cost,
        // jobTitle, login.
        final String expected = "{\"fieldMappingVersion\":2,\"tenantId\":\"" + tenantId.getId()
                + "\",\"attribute\":{\"cost\":\"CC-9\",\"jobTitle\":null,\"login\":\"cid@example.com\"}}";
        await().atMost(WAIT).until(() -> attributeRecords(uid).contains(expected));
        // The string createdBy is stored as the number 7.
        assertThat(jdbc.queryForObject("SELECT created_by FROM profile_fieldmapping WHERE tenant_id = ? AND version = 2",
                Long.class, tenantId.getId())).isEqualTo(7L);

        // The PATCH changes only the cost center. The last record for the user must then equal the
        // earlier one with CC-9 replaced by CC-10.
        mvc.perform(scim(patch("/api/scim/v2/Users/" + uid), tenantId).content("{\"schemas\":"
                        + "[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":\"replace\","
                        + "\"path\":\"" + EXTENSION + ":costCenter\",\"value\":\"CC-10\"}]}"))
                .andExpect(status().isOk());
        assertThat(attributeRecords(uid)).last().isEqualTo(expected.replace("CC-9", "CC-10"));
    }

    @Test
    void olderFieldMappingVersionsAreIgnoredAndTheSameVersionIsReplaced() {
        final TenantId tenantId = TenantId.random();
        final ProfileId createdBy = ProfileId.fromLongId(7L);
        // saveNewFieldMapping returns whether it stored the mapping. Version 3 is stored, version
        // 2 is refused as older, and version 3 again is accepted and replaces the first.
        assertThat(_fieldMappingService.saveNewFieldMapping(new KafkaFieldMapping(3, tenantId,
                ImmutableListMultimap.of("userName", "login"), Instant.now(), createdBy))).isTrue();
        assertThat(_fieldMappingService.saveNewFieldMapping(new KafkaFieldMapping(2, tenantId,
                ImmutableListMultimap.of("userName", "old"), Instant.now(), createdBy))).isFalse();
        assertThat(_fieldMappingService.saveNewFieldMapping(new KafkaFieldMapping(3, tenantId,
                ImmutableListMultimap.of("userName", "mail"), Instant.now(), createdBy))).isTrue();
        // Exactly one row remains for the tenant, holding the last mapping. Its single value is
        // rendered as an array.
        assertThat(jdbc.queryForList("SELECT version || ' ' || mapping::text FROM profile_fieldmapping WHERE tenant_id = ?",
                String.class, tenantId.getId())).containsExactly("3 {\"userName\": [\"mail\"]}");
    }

    /**
     * Keeps the values keyed by the user's uid, in the order readTopic returns them; the PATCH
     * check reads the newest with last().
     */
    private static List<String> attributeRecords(final String uid) {
        return readTopic("just.import.user.attributes").stream()
                .filter(record -> record.key().equals(uid)).map(ConsumerRecord::value).toList();
    }
}
