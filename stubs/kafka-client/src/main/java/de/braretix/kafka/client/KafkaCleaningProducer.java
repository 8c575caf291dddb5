// Stand-in for the maker's unpublished library de.braretix.kafka.client (not the original code):
// a producer for compacted topics that can clean the keys a refill did not send again.
package de.braretix.kafka.client;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public interface KafkaCleaningProducer<K, V> extends AutoCloseable {

    Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback);

    /**
     * Reads the live keys that the compacted topic holds now; {@link KafkaCleaningProducerState#finishRefill}
     * later sends tombstones for those of them that were not sent again in between.
     */
    KafkaCleaningProducerState<K> beginRefill(String topic);

    @Override
    void close();
}
