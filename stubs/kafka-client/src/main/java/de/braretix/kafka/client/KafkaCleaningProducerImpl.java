// Stand-in for the maker's unpublished library de.braretix.kafka.client (not the original code),
// built on the served kafka-clients.
package de.braretix.kafka.client;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaCleaningProducerImpl<K, V> implements KafkaCleaningProducer<K, V> {

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(200);

    private final Producer<K, V> _producer;
    private final Function<String, Consumer<K, V>> _consumerForTopic;
    private final List<Refill> _refills = new CopyOnWriteArrayList<>();

    public KafkaCleaningProducerImpl(final Producer<K, V> producer, final Function<String, Consumer<K, V>> consumerForTopic) {
        _producer = producer;
        _consumerForTopic = consumerForTopic;
    }

    /** A consumer that reads the whole topic by itself (assigned partitions, no group needed). */
    public static Consumer<String, String> createStringConsumer(final String topic, final Properties consumerConfig) {
        final Properties props = new Properties();
        props.putAll(consumerConfig);
        props.remove("group.id");
        props.put("enable.auto.commit", "false");
        return new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    }

    @Override
    public Future<RecordMetadata> send(final ProducerRecord<K, V> record, final Callback callback) {
        _refills.stream().filter(refill -> refill._topic.equals(record.topic())).forEach(refill -> refill._sentKeys.add(record.key()));
        return _producer.send(record, callback);
    }

    @Override
    public KafkaCleaningProducerState<K> beginRefill(final String topic) {
        final Refill refill = new Refill(topic, readLiveKeys(topic));
        _refills.add(refill);
        return refill;
    }

    private Set<K> readLiveKeys(final String topic) {
        final Map<K, Boolean> live = new HashMap<>();
        try (Consumer<K, V> consumer = _consumerForTopic.apply(topic)) {
            final List<PartitionInfo> partitions = consumer.partitionsFor(topic);
            if (partitions == null || partitions.isEmpty()) {
                return Set.of();
            }
            final List<TopicPartition> assigned = partitions.stream()
                    .map(info -> new TopicPartition(topic, info.partition())).toList();
            consumer.assign(assigned);
            consumer.seekToBeginning(assigned);
            final Map<TopicPartition, Long> endOffsets = consumer.endOffsets(assigned);
            while (assigned.stream().anyMatch(partition -> consumer.position(partition) < endOffsets.get(partition))) {
                for (final ConsumerRecord<K, V> record : consumer.poll(POLL_TIMEOUT)) {
                    live.put(record.key(), record.value() != null);
                }
            }
        }
        final Set<K> keys = new HashSet<>();
        live.forEach((key, alive) -> {
            if (alive && key != null) {
                keys.add(key);
            }
        });
        return keys;
    }

    @Override
    public void close() {
        _producer.close();
    }

    private final class Refill implements KafkaCleaningProducerState<K> {
        private final String _topic;
        private final Set<K> _keysBefore;
        private final Set<K> _sentKeys = ConcurrentHashMap.newKeySet();

        private Refill(final String topic, final Set<K> keysBefore) {
            _topic = topic;
            _keysBefore = keysBefore;
        }

        @Override
        public void finishRefill(final Predicate<K> keysToClean) {
            _keysBefore.stream()
                    .filter(key -> keysToClean.test(key) && !_sentKeys.contains(key))
                    .forEach(key -> _producer.send(new ProducerRecord<>(_topic, key, null)));
            _producer.flush();
        }

        @Override
        public void close() {
            _refills.remove(this);
        }
    }
}
