/*
 * Spring Kafka listener for the profile topic that receives one record per call and hands it to
 * ProfileConsumerRecordProcessor, whose method runs in a transaction.
 */
package de.braretix.justimport.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.justimport.kafka.model.KafkaProfile;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class ProfileConsumer {
    @VisibleForTesting
    static final String PROFILE_TOPIC = "just.persons";
    private static final Logger LOG = LoggerFactory.getLogger(ProfileConsumer.class);

    private final ProfileConsumerRecordProcessor _recordProcessor;

    @Autowired
    public ProfileConsumer(final ProfileConsumerRecordProcessor recordProcessor) {
        _recordProcessor = recordProcessor;
    }

    /**
     * With idIsGroup false the id names only the listener container and is not used as the
     * consumer group id.
     */
    @KafkaListener(
            topics = PROFILE_TOPIC,
            containerFactory = "profileListenerContainerFactory",
            id = "profileConsumer",
            idIsGroup = false,
            batch = "false"
    )
    public void listen(final ConsumerRecord<String, KafkaProfile> record) {
        // Failures are logged with the record key and rethrown, so the container's error handling,
        // not this method, decides what happens to the record.
        try {
            _recordProcessor.processRecord(record);
        } catch (final RuntimeException exception) {
            LOG.error("Failed to save or update profile with id = {}", record.key(), exception);
            throw exception;
        }
    }
}
