/*
 * Supplies Kafka consumers, consumer and producer properties and the enable flag that
 * AbstractKafkaConsumer.start checks first; the consumer methods may return null.
 */
package de.braretix.justimport.kafka;

import com.google.common.annotations.VisibleForTesting;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.jspecify.annotations.Nullable;

public interface KafkaConfigurationProvider {
    /**
     * Delegates with a null group id.
     */
    default @Nullable Consumer<String, String> stringConsumer() {
        return this.stringConsumer(null);
    }

    @Nullable Consumer<String, String> stringConsumer(@Nullable String groupId);

    @Nullable Consumer<String, String> stringConsumer(String keyPrefix, int defaultMaxPollRecords);

    Properties producerConfig();

    @Nullable Properties consumerConfig(@Nullable String groupId);

    @VisibleForTesting
    boolean isKafkaEnabled();
}
