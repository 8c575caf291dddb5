/*
 * Builds batch-mode Kafka listener container factories for three message types (profiles, user
 * groups and field mappings), each under its own consumer group. All three share one base consumer
 * config built by defaultConsumerConfig: offsets are not auto-committed, a new group reads from
 * the earliest offset, and each poll is capped at a configured record count. A common error
 * handler retries failed batches with exponential backoff.
 */
package de.braretix.justimport.kafka.impl;

import de.braretix.justimport.kafka.model.KafkaFieldMapping;
import de.braretix.justimport.kafka.model.KafkaFieldMappingDeserializer;
import de.braretix.justimport.kafka.model.KafkaProfile;
import de.braretix.justimport.kafka.model.KafkaProfileDeserializer;
import de.braretix.justimport.kafka.model.KafkaUserGroup;
import de.braretix.justimport.kafka.model.KafkaUserGroupDeserializer;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.HashMap;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.util.backoff.ExponentialBackOff;

@Configuration
@EnableKafka
@ParametersAreNonnullByDefault

public class KafkaConsumerConfiguration {
    /**
     * Broker list from configuration, passed unchanged into every consumer config.
     */
    private final String _bootstrapServers;
    /**
     * Caps the records returned per poll, and so the size of each batch a listener receives;
     * defaults to 100.
     */
    private final int _defaultMaxChunkSize;

    @Autowired
    public KafkaConsumerConfiguration(@Value("${just.import.kafka.bootstrapServers:}") final String bootstrapServers,
            @Value("${kafka.consumerMaxChunkSize:100}") final int defaultMaxChunkSize) {

        _bootstrapServers = bootstrapServers;
        _defaultMaxChunkSize = defaultMaxChunkSize;
    }

    @Nonnull
    private HashMap<String, Object> defaultConsumerConfig(final String groupId) {
        final HashMap<String, Object> config = new HashMap<>();
        // Auto-commit is off, so offset commits are left to the listener container instead of the
        // client's periodic timer.
        config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // A group with no committed offset starts at the beginning of each partition rather than
        // only at new records.
        config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers);
        config.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, _defaultMaxChunkSize);
        // Each factory passes a distinct group id, so its listeners track offsets apart from the
        // other two.
        config.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        return config;
    }

    @Nonnull
    private <K, V> ConcurrentKafkaListenerContainerFactory<K, V> newConsumerFactoryPropsWithDefaults(final String groupId,
            final Deserializer<K> keyDeserializer, final Deserializer<V> valueDeserializer) {
        final ConcurrentKafkaListenerContainerFactory<K, V> factory = new ConcurrentKafkaListenerContainerFactory<>();

        final HashMap<String, Object> props = defaultConsumerConfig(groupId);

        // Listeners receive a list of records per call, up to the max.poll.records limit set
        // above.
        factory.setBatchListener(true);

        // The initial interval and multiplier keep Spring's defaults. Only the total time spent
        // backing off is capped.
        ExponentialBackOff exponentialBackoff = new ExponentialBackOff();
        // Once the accumulated backoff would pass one hour, the error handler stops retrying the
        // failed records.
        exponentialBackoff.setMaxElapsedTime(Duration.ofHours(1).toMillis());

        factory.setCommonErrorHandler(new DefaultErrorHandler(exponentialBackoff));
        // The deserializer instances are handed over directly, so the props map needs no
        // deserializer class entries.
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props, keyDeserializer, valueDeserializer));
        return factory;
    }

    @Bean
    @Nonnull
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, KafkaProfile>> profileListenerContainerFactory() {
        // Keys are read as plain strings. Values are turned into KafkaProfile objects by the
        // matching deserializer.
        return newConsumerFactoryPropsWithDefaults("just.import-service.profileConsumer", new StringDeserializer(), new KafkaProfileDeserializer());
    }

    @Bean
    @Nonnull
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, KafkaUserGroup>> userGroupListenerContainerFactory() {
        return newConsumerFactoryPropsWithDefaults("just.import-service.userGroupConsumer", new StringDeserializer(), new KafkaUserGroupDeserializer());
    }

    @Bean
    @Nonnull
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, KafkaFieldMapping>> profileFieldMappingContainerFactory() {
        return newConsumerFactoryPropsWithDefaults("just.import-service.fieldMappingConsumer", new StringDeserializer(), new KafkaFieldMappingDeserializer());
    }
}
