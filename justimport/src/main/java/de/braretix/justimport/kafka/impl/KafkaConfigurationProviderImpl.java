/*
 * Builds Kafka client settings and string consumers from Spring Boot's Kafka properties, with a
 * few fixed overrides. The constructor stores the injected bootstrap servers, chunk size, enabled
 * flag and KafkaProperties. Every consumer path goes through the private consumerConfig, which
 * returns null when no bootstrap servers are set, so each consumer factory then returns null too.
 * producerConfig has no such check and always returns properties. The bean is created only after
 * the bean named "liquibase".
 */
package de.braretix.justimport.kafka.impl;

import com.google.common.base.Strings;

import de.braretix.justimport.kafka.KafkaConfigurationProvider;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("liquibase")
public class KafkaConfigurationProviderImpl implements KafkaConfigurationProvider {

  //@formatter:off
  private static final Integer KAFKA_PRODUCER_BUFFER_MEMORY = 33_554_432;
  /**
   * 16 * 1024 is a 16384-byte batch, and 33_554_432 above is 32 * 1024 * 1024 bytes of buffer.
   */
  private static final Integer KAFKA_PRODUCER_BATCH_SIZE = 16 * 1024;
  //@formatter:on

  @Nullable
  private final String  _bootstrapServers;
  /**
   * Becomes max.poll.records, set from kafka.consumerMaxChunkSize, which defaults to 100.
   */
  private final int     _maxChunkSize;
  /**
   * Only reported by isKafkaEnabled; none of the builders here check it.
   */
  private final boolean _kafkaEnabled;

  private final KafkaProperties _kafkaProperties;

  @Autowired
  public KafkaConfigurationProviderImpl(
                                        @Value("${spring.kafka.bootstrapServers:}") @Nullable final String bootstrapServers,
                                        @Value("${kafka.consumerMaxChunkSize:100}") final int maxChunkSize,
                                        @Value("${kafka.enabled:true}") final boolean kafkaEnabled,
                                        final KafkaProperties kafkaProperties) {
    _bootstrapServers = bootstrapServers;
    _maxChunkSize = maxChunkSize;
    _kafkaEnabled = kafkaEnabled;
    _kafkaProperties = kafkaProperties;
  }

  @Nullable
  private Properties consumerConfig(@Nullable final String groupid, final int maxChunkSize) {
    // The property defaults to an empty string, so an unset spring.kafka.bootstrapServers lands
    // here and disables every consumer built by this class.
    if (Strings.isNullOrEmpty(_bootstrapServers)) {
      return null;
    }

    final var props = new Properties();
    // The Spring Boot properties are copied first, so the puts below replace any of the same keys.
    props.putAll(_kafkaProperties.buildConsumerProperties());

    // With auto commit off, offsets move only when the consumer's user commits them, and a group
    // with no committed offset starts from the oldest record.
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    // With the default of 100, each poll returns at most 100 records.
    props.put("max.poll.records", maxChunkSize);

    // A null id leaves any group.id already taken from the Spring properties as it is.
    if (groupid != null) {
      props.put("group.id", groupid);
    }

    return props;
  }

  @Nullable
  @Override
  public Properties consumerConfig(final @Nullable String groupId) {
    return consumerConfig(groupId, _maxChunkSize);
  }

  @Override
  public Properties producerConfig() {
    final var props = new Properties();
    props.putAll(_kafkaProperties.buildProducerProperties());

    // Waits for all in-sync replicas to acknowledge, never retries a failed send, and holds
    // records for up to 1 ms to fill a batch.
    props.put("acks", "all");
    props.put("retries", 0);
    props.put("batch.size", KAFKA_PRODUCER_BATCH_SIZE);
    props.put("linger.ms", 1);
    props.put("buffer.memory", KAFKA_PRODUCER_BUFFER_MEMORY);
    return props;
  }

  @Nullable
  @Override
  public Consumer<String, String> stringConsumer() {
    // Uses no group id and the configured chunk size; returns null when consumerConfig is null.
    return consumer(null, new StringDeserializer(), new StringDeserializer(), _maxChunkSize);
  }

  @Nullable
  @Override
  public Consumer<String, String> stringConsumer(final @Nullable String groupId) {
    return consumer(groupId, new StringDeserializer(), new StringDeserializer(), _maxChunkSize);
  }

  @Nullable
  @Override
  public Consumer<String, String> stringConsumer(final String groupId, final int maxChunkSize) {
    return consumer(groupId, new StringDeserializer(), new StringDeserializer(), maxChunkSize);
  }

  @Nullable
  private <K, V> Consumer<K, V> consumer(@Nullable final String groupId, final Deserializer<K> keyDeserializer, final Deserializer<V> valueDeserializer,
                                         final int maxChunkSize) {
    final var config = consumerConfig(groupId, maxChunkSize);
    if (config == null) {
      return null;
    }
    // Each call opens a new consumer that the caller must close.
    return new KafkaConsumer<>(config, keyDeserializer, valueDeserializer);
  }

  @Override
  public boolean isKafkaEnabled() {
    return _kafkaEnabled;
  }
}
