/*
 * Registers one named producer bean that pairs a string KafkaProducer with a factory for string
 * consumers. The producer's plain close is bounded to one minute. The bean is null when the
 * provider yields no consumer settings, which happens when no bootstrap servers are set.
 */
package de.braretix.justimport.kafka.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.justimport.kafka.KafkaConfigurationProvider;
import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerImpl;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jspecify.annotations.Nullable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaProducerConfiguration {

    @VisibleForTesting
    public static final String KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER";

    @Bean(name = KAFKA_STRING_PRODUCER, destroyMethod = "close")
    @Nullable
    public KafkaCleaningProducer<String, String> createStringProducer(final KafkaConfigurationProvider kafkaConfigurationProvider) {
        final var producerConfig = kafkaConfigurationProvider.producerConfig();
        // Used as the gate for the whole bean: producerConfig is never null, but a null consumer
        // config means no producer is built.
        final var consumerConfig = kafkaConfigurationProvider.consumerConfig(null);
        return consumerConfig == null ? null :
            new KafkaCleaningProducerImpl<>(
                new ClosingKafkaProducer(producerConfig),
                t -> KafkaCleaningProducerImpl.createStringConsumer(t, consumerConfig));
    }

    private static class ClosingKafkaProducer extends KafkaProducer<String, String> {

        ClosingKafkaProducer(final Properties props) {
            super(props, new StringSerializer(), new StringSerializer());
        }

        @Override
        public void close() {
            // Spring's destroyMethod "close" calls this on shutdown, so closing waits at most one
            // minute for pending sends.
            super.close(Duration.ofMinutes(1));
        }
    }
}
