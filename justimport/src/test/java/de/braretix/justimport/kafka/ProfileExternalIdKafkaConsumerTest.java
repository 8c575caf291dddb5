/*
 * Tests ProfileExternalIdKafkaConsumer in two ways. End to end, the running consumer fills
 * external_id_mapping: records with a PROFILE key store a mapping, a later record with the same
 * key replaces it, a tombstone deletes it, and a record with another key and no tenant or domain
 * is never stored. In isolation, a MockConsumer and mocks for the repository and the configuration
 * drive the consumer's own polling thread. That test checks that start adds one thread, that a
 * failing store turns health DOWN and counts the error, and that destroy removes the thread.
 */
package de.braretix.justimport.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.persistence.ExternalIdMappingRepository;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.springframework.boot.health.contributor.Status;

class ProfileExternalIdKafkaConsumerTest extends IntegrationTest {

    private static String externalId(final String externalId, final UUID tenantId) {
        return "{\"externalId\":\"" + externalId + "\",\"domain\":\"example.com\",\"tenantId\":\"" + tenantId + "\"}";
    }

    private List<String> mappings(final UUID tenantId) {
        return jdbc.queryForList("SELECT internal_id || ' ' || external_id FROM external_id_mapping WHERE tenant_id = ?",
                String.class, tenantId);
    }

    @Test
    void externalIdsOfProfilesAreStoredAndDeleted() {
        final UUID tenantId = UUID.randomUUID();
        // A key unique to this run, derived from the random tenant id, so that rows of other tests
        // cannot match it.
        final String profileKey = "PROFILE," + Math.abs(tenantId.getLeastSignificantBits());
        send(ProfileExternalIdKafkaConsumer.TOPIC, profileKey, externalId("guid-1", tenantId));
        // The key lacks the PROFILE prefix and the body has no tenant or domain; the count at the
        // end expects it never to be stored.
        send(ProfileExternalIdKafkaConsumer.TOPIC, "4711", "{\"externalId\":\"guid-2\"}");
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                assertThat(mappings(tenantId)).containsExactly(profileKey + " PROFILE,guid-1@example.com"));

        // A record with the same key replaces the mapping instead of adding a second row.
        send(ProfileExternalIdKafkaConsumer.TOPIC, profileKey, externalId("guid-3", tenantId));
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                assertThat(mappings(tenantId)).containsExactly(profileKey + " PROFILE,guid-3@example.com"));

        send(ProfileExternalIdKafkaConsumer.TOPIC, profileKey, null);
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> assertThat(mappings(tenantId)).isEmpty());
        assertThat(jdbc.queryForObject("SELECT count(*) FROM external_id_mapping WHERE external_id LIKE 'PROFILE,guid-2%'",
                Integer.class)).isZero();
    }

    @Test
    void pollsThroughRepeatingThreadReportsProcessingErrorsAndStopsOnDestroy() {
        final MockConsumer<String, String> consumer = new MockConsumer<>("earliest");
        final ExternalIdMappingRepository repository = mock(ExternalIdMappingRepository.class);
        final KafkaConfigurationProvider provider = mock(KafkaConfigurationProvider.class);
        when(provider.isKafkaEnabled()).thenReturn(true);
        final TopicPartition partition = new TopicPartition(ProfileExternalIdKafkaConsumer.TOPIC, 0);
        final UUID tenantId = UUID.randomUUID();
        final ProfileExternalIdKafkaConsumer kafkaConsumer =
                new ProfileExternalIdKafkaConsumer(consumer, provider, repository, new ExternalSystemId("LDAP"));
        // Threads are counted by name before start, so the test can check that start adds exactly
        // one and destroy removes it again.
        final long threadsBefore = consumerThreads();

        // The task runs during the thread's first poll. It assigns the partition and sets its
        // beginning offset before adding the record, because MockConsumer returns records only for
        // assigned partitions with known offsets.
        consumer.schedulePollTask(() -> {
            consumer.rebalance(List.of(partition));
            consumer.updateBeginningOffsets(Map.of(partition, 0L));
            consumer.addRecord(new ConsumerRecord<>(partition.topic(), 0, 0, "1", externalId("a", tenantId)));
        });
        kafkaConsumer.start();
        assertThat(consumerThreads()).isEqualTo(threadsBefore + 1);
        // Waits up to 5000 ms for the polled record to reach store.
        verify(repository, timeout(5000)).store(anyList());
        assertThat(kafkaConsumer.health().getStatus()).isEqualTo(Status.UP);

        // From now on store fails. The next record must turn health DOWN with processErrorCount 1.
        doThrow(new IllegalStateException("database down")).when(repository).store(anyList());
        consumer.schedulePollTask(() ->
                consumer.addRecord(new ConsumerRecord<>(partition.topic(), 0, 1, "2", externalId("b", tenantId))));
        await().atMost(Duration.ofSeconds(5)).until(() -> kafkaConsumer.health().getStatus().equals(Status.DOWN));
        assertThat(kafkaConsumer.health().getDetails()).containsEntry("processErrorCount", 1);

        // The thread count is checked right after destroy, so the test expects the thread to have
        // ended by the time destroy returns.
        kafkaConsumer.destroy();
        assertThat(consumerThreads()).isEqualTo(threadsBefore);
    }

    private static long consumerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("KafkaConsumer-" + ProfileExternalIdKafkaConsumer.TOPIC))
                .count();
    }
}
