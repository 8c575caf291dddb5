package de.braretix.justimport.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.justimport.business.JustImportConfig;
import de.braretix.justimport.business.profile.KafkaPersonExternalId;
import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.persistence.ExternalIdMappingRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * External ids for a profile. Keys have the profile id in the string form
 * returned by {@link de.braretix.justimport.domain.model.profile.ProfileId#asString()},
 * values are JSON objects with the keys
 *
 * <ul>
 *     <li>{@code externalId}: The external id,
 *     <li>{@code domain}: The optional domain of the external id, or {@code null},
 *     <li>{@code tenantId}: The tenant of the profile; records without it are skipped
 * </ul>
 * <p>
 * Records with a null value represent a deletion of all external mappings for the given profile id!
 */
@Service
public class ProfileExternalIdKafkaConsumer extends AbstractKafkaConsumer<String, String> {
    @VisibleForTesting
    static final String TOPIC = "just.persons.externalId";

    private final ExternalIdMappingRepository _externalIdMappingRepository;
    private final ExternalSystemId _externalSystemId;

    @Autowired
    public ProfileExternalIdKafkaConsumer(
            final KafkaConfigurationProvider kafkaConfigurationProvider,
            final ExternalIdMappingRepository externalIdMappingRepository,
            final JustImportConfig importConfig
    ) {
        this(
                kafkaConfigurationProvider.stringConsumer("just.import.profile.exernalIdConsumer"),
                kafkaConfigurationProvider,
                externalIdMappingRepository,
                new ExternalSystemId(importConfig.getExternalSystemId())
        );
    }

    @VisibleForTesting
    ProfileExternalIdKafkaConsumer(
            final @Nullable Consumer<String, String> consumer,
            final KafkaConfigurationProvider kafkaConfigurationProvider,
            final ExternalIdMappingRepository externalIdMappingRepository,
            final ExternalSystemId externalSystemId
    ) {
        super(consumer, kafkaConfigurationProvider, TOPIC);

        _externalSystemId = externalSystemId;
        _externalIdMappingRepository = externalIdMappingRepository;
    }

    // If this fails, the batch is not committed and will be polled again
    @Override
    protected void process(final ConsumerRecords<String, String> records) {
        // Within a batch the last record per profile wins. A profile id is never in both
        // collections, so it ends up either deleted or stored.
        final HashSet<ProfileId> mappingsToDelete = new HashSet<>();
        final HashMap<ProfileId, ExternalIdMapping> externalIdMapping = new HashMap<>();
        records.forEach(record -> consumeRecord(record, mappingsToDelete, externalIdMapping));
        // Deletions cover all mappings of a profile and run before the store, which only holds
        // profiles whose last record had a value.
        _externalIdMappingRepository.deleteAllForInternalIds(mappingsToDelete);
        _externalIdMappingRepository.store(
                externalIdMapping.values().stream()
                        .filter(Objects::nonNull)
                        .collect(ImmutableList.toImmutableList())
        );
    }

    private void consumeRecord(
            final ConsumerRecord<String, String> record,
            final HashSet<ProfileId> mappingsToDelete,
            final HashMap<ProfileId, ExternalIdMapping> externalIdMappings
    ) {
        // Any RuntimeException inside is logged and the record is dropped. Only failures in the
        // repository calls in process abort the batch and cause a re-poll.
        try {
            final String key = record.key();
            // Records with a null or empty key are skipped without a log entry.
            if (key == null || key.isEmpty()) {
                return;
            }

            // A key that fails to parse is caught below, and the rest of the batch continues.
            final ProfileId profileId = ProfileId.parse(key);

            final String value = record.value();
            if (value == null) {
                // A null value deletes all entries for that id, including one collected earlier in this batch
                mappingsToDelete.add(profileId);
                externalIdMappings.remove(profileId);
                return;
            }
            final KafkaPersonExternalId externalId = JSON_MAPPER.readValue(value, KafkaPersonExternalId.class);
            final String tenantId = externalId.getTenantId();
            if (tenantId == null) {
                getLog().warn("Skipping record for profile {} without tenant id - maybe old one", profileId.asString());
                return;
            }
            // Replaces any mapping collected earlier in this batch for the same profile.
            externalIdMappings.put(
                    profileId,
                    new ExternalIdMapping(
                            TenantId.parse(tenantId),
                            _externalSystemId,
                            profileId,
                            new ExternalId(externalId.getExternalId(), externalId.getDomain(), ItemType.PROFILE)
                    )
            );
            // A value that follows a null record for the same profile in this batch cancels that
            // pending deletion.
            mappingsToDelete.remove(profileId);
        } catch (RuntimeException e) {
            getLog().error("Failed to parse record: " + record, e);
        }
    }
}
