/*
 * Publishes a profile's imported SCIM attributes as a JSON string to the attributes topic, keyed
 * by the profile uid's string form, through a KafkaCleaningProducer.
 */
package de.braretix.justimport.kafka;

import de.braretix.justimport.business.model.ScimImportedAttributes;
import de.braretix.kafka.client.KafkaCleaningProducer;

import java.util.UUID;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Service
public class ScimImportedAttributesProducer {
    private static final JsonMapper OBJECT_MAPPER = new JsonMapper();
    private static final String TOPIC = "just.import.user.attributes";
    private static final Logger LOG = LoggerFactory.getLogger(ScimImportedAttributesProducer.class);

    private final KafkaCleaningProducer<String, String> _kafkaProducer;

    public ScimImportedAttributesProducer(final KafkaCleaningProducer<String, String> kafkaProducer) {
        _kafkaProducer = kafkaProducer;
    }

    /**
     * Send callback that only logs failures; a successful send is ignored.
     */
    private void logErrorCallback(final RecordMetadata metadata, final @Nullable Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish attribute data to topic " + metadata.topic(), exception);
        }
    }

    /**
     * Serialisation runs before send, so a JacksonException means nothing is sent and the method
     * returns after logging; the send result is not awaited, and delivery errors appear only in
     * logErrorCallback.
     */
    public void publishImportedAttributes(final UUID profileUid, final ScimImportedAttributes attributes) {
        try {
            _kafkaProducer.send(
                    new ProducerRecord<>(
                            TOPIC,
                            profileUid.toString(),
                            OBJECT_MAPPER.writeValueAsString(attributes)
                    ),
                    this::logErrorCallback
            );
        } catch (final JacksonException e) {
            LOG.error("Failed to create record for imported attributes.", e);
        }
    }
}
