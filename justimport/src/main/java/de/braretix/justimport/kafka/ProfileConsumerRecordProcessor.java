/*
 * Applies one profile record to the database in a transaction. A null or deleted value removes the
 * row keyed by the record key, while a live value updates an existing profile found by its uid.
 * Records missing tenant, uid or email, and uids not in the repository, are skipped, so this path
 * never creates profiles.
 */
package de.braretix.justimport.kafka;

import de.braretix.justimport.kafka.model.KafkaProfile;
import de.braretix.justimport.persistence.ProfileRepository;
import de.braretix.justimport.persistence.model.DbProfile;

import java.util.Optional;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProfileConsumerRecordProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ProfileConsumerRecordProcessor.class);
    private final ProfileRepository _profileRepository;

    @Autowired
    public ProfileConsumerRecordProcessor(final ProfileRepository profileRepository) {
        _profileRepository = profileRepository;
    }

    @Transactional
    public void processRecord(final ConsumerRecord<String, KafkaProfile> record) {
        if (record.value() == null || record.value().deleted()) {
            // The key must be numeric, e.g. "42" deletes id 42; a non-numeric key throws
            // NumberFormatException, which reaches the listener.
            final Long id = Long.parseLong(record.key());
            try {
                _profileRepository.deleteById(id);
                LOG.info("User with id = {} was deleted from DB", id);
            } catch (ObjectOptimisticLockingFailureException e) {
                LOG.info("Trying to delete profile with id {}, but was already deleted. Ignoring.", id);
            }
            return;
        }
        if (record.value().tenantId() == null) {
            LOG.error("User with id = {} had no associated tenantId. Record ignored.", record.value().id());
            return;
        }

        final UUID uid = record.value().uid();
        if (uid == null) {
            return;
        }

        final String email = record.value().email();
        if (email == null) {
            return;
        }

        final Optional<DbProfile> maybeProfile = _profileRepository.findById(uid);
        if (maybeProfile.isEmpty()) {
            return;
        }

        final DbProfile profile = maybeProfile.get();
        // The loaded entity is changed in place and saved within the same transaction.
        profile.updateFromKafka(record.value());
        _profileRepository.save(profile);

        LOG.info("User with id = {} was saved/updated", profile.getUuid());
    }
}
