/*
 * Spring Kafka listener for the user-group topic that receives one record per call and hands it to
 * UserGroupConsumerRecordProcessor, whose method runs in a transaction.
 */
package de.braretix.justimport.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.justimport.kafka.model.KafkaUserGroup;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class UserGroupConsumer {
    @VisibleForTesting
    static final String USER_GROUP_TOPIC = "just.people.userGroup";
    private static final Logger LOG = LoggerFactory.getLogger(UserGroupConsumer.class);

    private final UserGroupConsumerRecordProcessor _recordProcessor;

    @Autowired
    public UserGroupConsumer(final UserGroupConsumerRecordProcessor recordProcessor) {
        _recordProcessor = recordProcessor;
    }

    /**
     * batch false gives one record per call, and with idIsGroup false the id names the container,
     * not the consumer group.
     */
    @KafkaListener(
            topics = USER_GROUP_TOPIC,
            containerFactory = "userGroupListenerContainerFactory",
            id = "userGroupConsumer",
            idIsGroup = false,
            batch = "false"
    )
    public void listen(final ConsumerRecord<String, KafkaUserGroup> record) {
        // Errors are logged with the record key and rethrown so the container's error handling
        // decides the record's fate.
        try {
            _recordProcessor.processRecord(record);
        } catch (final RuntimeException exception) {
            LOG.error("Failed to process user group with id = {}", record.key(), exception);
            throw exception;
        }
    }
}
