/*
 * Immutable holder for one person's external id as read from JSON by Jackson; only the external id
 * is expected, and domain, field id and tenant id may each be null.
 */
package de.braretix.justimport.business.profile.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Kafka External ID.
 *
 */
public class KafkaPersonExternalId {

  private final String _externalId;
  private final String _domain;
  private final String _fieldId;
  private final String _tenantId;

  /**
   * Jackson passes the JSON fields named in the annotations to this constructor, and any optional
   * field that is absent from the JSON arrives as null and is kept as null.
   */
  @JsonCreator
  @ParametersAreNonnullByDefault
  public KafkaPersonExternalId(@JsonProperty("externalId") final String externalId,
      @Nullable @JsonProperty("domain") final String domain,
      @Nullable @JsonProperty("fieldId") final String fieldId,
      @Nullable @JsonProperty("tenantId") final String tenantId) {
    _externalId = externalId;
    _domain = domain;
    _fieldId = fieldId;
    _tenantId = tenantId;
  }

  @Nonnull
  public String getExternalId() {
    return _externalId;
  }

  @CheckForNull
  public String getDomain() {
    return _domain;
  }

  @CheckForNull
  public String getFieldId() {
    return _fieldId;
  }

  @CheckForNull
  public String getTenantId() {
    return _tenantId;
  }

  @Override
  public String toString() {
    // Lists all four fields under their underscore names, nulls included, for log output.
    return MoreObjects.toStringHelper(getClass())
        .add("_externalId", _externalId)
        .add("_domain", _domain)
        .add("_fieldId", _fieldId)
        .add("_tenantId", _tenantId)
        .toString();
  }
}
