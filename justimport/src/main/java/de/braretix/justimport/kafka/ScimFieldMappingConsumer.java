/*
 * Batch listener for field-mapping records: each value goes to ScimFieldMappingService, and
 * profile attributes are imported only when the service reports that mapping as the latest
 * version.
 */
package de.braretix.justimport.kafka;

import de.braretix.justimport.business.profile.ScimFieldMappingService;
import de.braretix.justimport.kafka.model.KafkaFieldMapping;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Service;

@Service
public class ScimFieldMappingConsumer {
    private static final Logger LOG = LoggerFactory.getLogger(ScimFieldMappingConsumer.class);

    private static final String PROFILE_FIELD_MAPPING_TOPIC = "just.import.fieldMapping";
    private final ScimFieldMappingService _scimFieldMappingService;

    @Autowired
    public ScimFieldMappingConsumer(final ScimFieldMappingService scimFieldMappingService) {
        _scimFieldMappingService = scimFieldMappingService;
    }

    @KafkaListener(
            topics = PROFILE_FIELD_MAPPING_TOPIC,
            containerFactory = "profileFieldMappingContainerFactory",
            id = "fieldMappingConsumer",
            idIsGroup = false
    )
    public void listen(final ConsumerRecords<String, KafkaFieldMapping> records) {
        // Records are handled in batch order; an exception from either service call leaves the
        // loop, so later records in that batch are not reached.
        records.forEach(record -> {
            final KafkaFieldMapping fieldMapping = record.value();
            // The result gates the import, so an older mapping arriving late is handed to
            // saveNewFieldMapping but triggers no import.
            final boolean isLatestVersion = _scimFieldMappingService.saveNewFieldMapping(fieldMapping);
            if (isLatestVersion) {
                _scimFieldMappingService.importProfileAttributes(fieldMapping);
            }
        });
    }
}
