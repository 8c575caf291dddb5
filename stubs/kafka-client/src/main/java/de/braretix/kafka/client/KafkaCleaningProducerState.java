// Stand-in for the maker's unpublished library de.braretix.kafka.client (not the original code).
package de.braretix.kafka.client;

import java.util.function.Predicate;

public interface KafkaCleaningProducerState<K> extends AutoCloseable {

    /** Sends a tombstone for every key that was live at the refill's begin, matches the predicate and was not sent again. */
    void finishRefill(Predicate<K> keysToClean);

    @Override
    void close();
}
