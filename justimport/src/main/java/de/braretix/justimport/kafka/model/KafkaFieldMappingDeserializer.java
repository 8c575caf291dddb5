/*
 * Kafka deserializer that turns JSON bytes into KafkaFieldMapping. It passes null payloads through
 * as null and rethrows parse failures as IllegalArgumentException naming the target class.
 */
package de.braretix.justimport.kafka.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.Deserializer;

@ParametersAreNonnullByDefault
public class KafkaFieldMappingDeserializer implements Deserializer<KafkaFieldMapping> {

  /**
   * GuavaModule is registered so Jackson can read the Multimap component; the mapper is built once
   * per deserializer and reused for every record.
   */
  final ObjectMapper _objectMapper = new ObjectMapper().registerModule(new GuavaModule());

  @Override
  public KafkaFieldMapping deserialize(final String topic, @Nullable final byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      return _objectMapper.readValue(data, KafkaFieldMapping.class);
    } catch (IOException e) {
      String errorMsg = String.format("Failed to deserialize data to %s",
          KafkaFieldMapping.class.getName());
      throw new IllegalArgumentException(errorMsg, e);
    }
  }

}
