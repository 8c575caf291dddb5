/*
 * Reads person external-id records from a Kafka topic in batches and turns them into profile
 * external-id mappings. Each record's key is the profile id, and its value is either JSON for a
 * KafkaPersonExternalId or null, which drops that profile's mappings. Within a batch, process
 * gathers deletions and mappings per profile through consumeRecord, so the last usable record for
 * a profile decides the outcome. The repository then deletes first and stores second.
 */
package de.braretix.justimport.business.profile.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.justimport.domain.externalid.ExternalIdMappingRepository;
import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.externalid.ExternalIdMapping;
import de.braretix.justimport.domain.model.externalid.ExternalSystemId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.kafka.AbstractKafkaConsumer;
import de.braretix.justimport.kafka.KafkaConfigurationProvider;
import de.braretix.justimport.transaction.TransactionSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ProfileExternalIdKafkaConsumer extends AbstractKafkaConsumer<String, String> {
  @VisibleForTesting
  static final String TOPIC = "just.persons.externalId";

  private final ExternalIdMappingRepository _externalIdMappingRepository;
  private final ExternalSystemId _externalSystemId;

  @Autowired
  public ProfileExternalIdKafkaConsumer(final KafkaConfigurationProvider kafkaConfigurationProvider,
      final TransactionSupport transactionSupport,
      final ExternalIdMappingRepository externalIdMappingRepository, @Value(
      "${just.import.externalSystemId}") final String externalSystemId) {
    // Builds a string consumer from the provider under this configuration key, and wraps the
    // configured system id that every mapping made here shares.
    this(kafkaConfigurationProvider.stringConsumer("just.import.profile.exernalIdConsumer"),
        kafkaConfigurationProvider,
        transactionSupport,
        externalIdMappingRepository,
        new ExternalSystemId(externalSystemId));
  }

  @VisibleForTesting
  ProfileExternalIdKafkaConsumer(@Nullable final Consumer<String, String> consumer,
      final KafkaConfigurationProvider kafkaConfigurationProvider,
      final TransactionSupport transactionSupport,
      final ExternalIdMappingRepository externalIdMappingRepository,
      final ExternalSystemId externalSystemId) {
    super(consumer, kafkaConfigurationProvider, transactionSupport, TOPIC);
    _externalSystemId = externalSystemId;
    _externalIdMappingRepository = externalIdMappingRepository;
  }

  @Override
  protected void process(final ConsumerRecords<String, String> records) {
    // consumeRecord keeps the set and the map disjoint. Example: for key p1, a value followed by a
    // null leaves p1 only in the delete set, and the reverse order leaves only p1's new mapping.
    final HashSet<ProfileId> mappingsToDelete = new HashSet<>();
    final HashMap<ProfileId, ExternalIdMapping> externalIdMapping = new HashMap<>();
    records.forEach(record -> consumeRecord(record, mappingsToDelete, externalIdMapping));
    // Deletion runs before storing, and profiles that end the batch with a mapping are not in this
    // set, so this call does not delete their stored mappings.
    _externalIdMappingRepository.deleteAllForInternalIds(mappingsToDelete);
    _externalIdMappingRepository.store(externalIdMapping.values()
        .stream()
        .filter(Objects::nonNull)
        .collect(ImmutableList.toImmutableList()));
  }

  private void consumeRecord(final ConsumerRecord<String, String> record,
      final HashSet<ProfileId> mappingsToDelete,
      final HashMap<ProfileId, ExternalIdMapping> externalIdMappings) {
    try {
      final String key = record.key();
      if (key == null || key.isEmpty()) {
        // records without a key can't be mapped to a profile
        return;
      }

      final ProfileId profileId = new ProfileId(key);
      final String value = record.value();
      // A null value acts as a tombstone for the profile: it cancels any mapping gathered earlier
      // in this batch and marks the profile for deletion.
      if (value == null) {
        mappingsToDelete.add(profileId);
        externalIdMappings.remove(profileId);
      } else {
        final KafkaPersonExternalId externalId =
            OBJECT_MAPPER.readValue(value, KafkaPersonExternalId.class);
        final String tenantId = externalId.getTenantId();
        // The record is skipped without touching the batch state, so an earlier entry for the same
        // profile still applies.
        if (tenantId == null) {
          getLog().warn(
              "Skipping record for profile {} without tenant id - maybe old one",
              profileId.asString());
          return;
        }
        // Combines the parsed tenant, the configured system id, the profile from the key, and the
        // external id with its domain, typed as a profile; the field id is not used.
        externalIdMappings.put(profileId, new ExternalIdMapping(TenantId.parse(tenantId),
            _externalSystemId,
            profileId,
            new ExternalId(externalId.getExternalId(),
                externalId.getDomain(),
                ItemType.PROFILE)));
        mappingsToDelete.remove(profileId);
      }
    } catch (RuntimeException | IOException e) {
      // A JSON read failure, or any runtime exception while handling the record, is logged with
      // the whole record and drops only that record, so the rest of the batch goes on.
      getLog().error("Failed to parse record: " + record, e);
    }
  }

}
