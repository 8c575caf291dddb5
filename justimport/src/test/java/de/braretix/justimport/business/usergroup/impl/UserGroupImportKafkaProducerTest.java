/*
 * Calls the member publisher three times and replays the member topic to check how members are
 * cleaned up. Each call sends one live record per member and tombstones that group's earlier
 * members that are missing from the new set. When the topic is replayed, the last record for each
 * key wins, so a key whose final value is null counts as removed.
 */
package de.braretix.justimport.business.usergroup.impl;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.business.usergroup.UserGroupImportPublisher;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Republishing a group's members on the compacted member topic removes the members that left, and only those. */
class UserGroupImportKafkaProducerTest extends IntegrationTest {

    @Autowired
    private UserGroupImportPublisher _publisher;

    private static ProfileId profile() {
        // Random positive ids keep this run's member keys apart from records that other tests left
        // on the topic.
        return ProfileId.fromLongId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
    }

    @Test
    void refillTombstonesMembersNotSentAgain() {
        final UserGroupId group = UserGroupId.random();
        final UserGroupId otherGroup = UserGroupId.random();
        final ProfileId a = profile();
        final ProfileId b = profile();
        final ProfileId c = profile();
        final List<Boolean> results = new ArrayList<>();

        _publisher.publishAndCleanAllUserGroupMembers(otherGroup, Set.of(a), results::add);
        _publisher.publishAndCleanAllUserGroupMembers(group, Set.of(a, b), results::add);
        // The second publish for the group drops a and adds c, so a@group must end tombstoned
        // while b stays live.
        _publisher.publishAndCleanAllUserGroupMembers(group, Set.of(b, c), results::add);

        final Map<String, Boolean> live = new HashMap<>();
        for (final ConsumerRecord<String, String> record : readTopic(UserGroupImportKafkaProducer.MEMBER_TOPIC)) {
            live.put(record.key(), record.value() != null);
        }
        // Later records overwrite earlier ones in the map, so at this point only keys whose last
        // record carried a value remain.
        live.values().removeIf(alive -> !alive);
        assertThat(live.keySet()).filteredOn(key -> key.endsWith("@" + group.asString()))
                .containsExactlyInAnyOrder(b.asString() + "@" + group.asString(), c.asString() + "@" + group.asString());
        // a is still live under otherGroup, so the cleanup for group touched only keys that end in
        // that group.
        assertThat(live).containsKey(a.asString() + "@" + otherGroup.asString());
        // The five results are one per member passed in (1 + 2 + 2), so the tombstone for a adds
        // no entry.
        assertThat(results).hasSize(5).containsOnly(true);
    }
}
