/*
 * Kafka deserializer mapping JSON bytes onto KafkaUserGroup. A shared ObjectMapper without extra
 * modules parses each record, and parse failures surface as IllegalArgumentException wrapping the
 * IOException.
 */
package de.braretix.justimport.kafka.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.Deserializer;

@ParametersAreNonnullByDefault
public class KafkaUserGroupDeserializer implements Deserializer<KafkaUserGroup> {

  final ObjectMapper _objectMapper = new ObjectMapper();

  @Override
  public KafkaUserGroup deserialize(final String topic, @Nullable final byte[] data) {
    // A null payload has no group to build, so null is returned before the mapper is called.
    if (data == null) {
      return null;
    }
    try {
      return _objectMapper.readValue(data, KafkaUserGroup.class);
    } catch (IOException e) {
      String errorMsg = String.format("Failed to deserialize data to %s",
          KafkaUserGroup.class.getName());
      throw new IllegalArgumentException(errorMsg, e);
    }
  }

}
