/*
 * Deletes a user group in a transaction when its record value is null, taking the group id from
 * the record key; records that carry a value are only logged at debug level.
 */
package de.braretix.justimport.kafka;

import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.kafka.model.KafkaUserGroup;
import de.braretix.justimport.persistence.UserGroupRepository;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserGroupConsumerRecordProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(UserGroupConsumerRecordProcessor.class);
    private final UserGroupRepository _userGroupRepository;

    @Autowired
    public UserGroupConsumerRecordProcessor(final UserGroupRepository userGroupRepository) {
        _userGroupRepository = userGroupRepository;
    }

    @Transactional
    public void processRecord(final ConsumerRecord<String, KafkaUserGroup> record) {
        // at the moment we are only interested in deleted events
        if (record.value() == null) {
            // If the key does not parse, the exception leaves the transaction and reaches
            // UserGroupConsumer, which logs and rethrows it.
            final var id = UserGroupId.parse(record.key());
            try {
                _userGroupRepository.deleteById(id.getId());
                LOG.info("User group with id = {} was deleted from DB", id);
            } catch (ObjectOptimisticLockingFailureException e) {
                LOG.info("Trying to delete user group with id {}, but was already deleted. Ignoring.", id);
            }
        } else {
            LOG.debug("User group with id = {} received but null processing only. Ignoring.", record.value().id());
        }
    }
}
