/*
 * Immutable holder of an external id plus an optional domain, field id and tenant id, built by
 * Jackson from a JSON object and read back through plain getters; only the external id is declared
 * non-null.
 */
package de.braretix.justimport.business.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import org.jspecify.annotations.Nullable;

public class KafkaPersonExternalId
{
    private final String _externalId;
    private final @Nullable String _domain;
    private final @Nullable String _fieldId;
    private final @Nullable String _tenantId;

    /**
     * Jackson uses this constructor and matches each JSON key to the parameter of the same name; a
     * key missing from the JSON arrives as null.
     */
    @JsonCreator
    public KafkaPersonExternalId(
        @JsonProperty("externalId") final String externalId,
        @JsonProperty("domain") final @Nullable String domain,
        @JsonProperty("fieldId") final @Nullable String fieldId,
        @JsonProperty("tenantId") final @Nullable String tenantId)
    {
        _externalId = externalId;
        _domain = domain;
        _fieldId = fieldId;
        _tenantId = tenantId;
    }

    public String getExternalId()
    {
        return _externalId;
    }

    public @Nullable String getDomain()
    {
        return _domain;
    }

    public @Nullable String getFieldId()
    {
        return _fieldId;
    }

    public @Nullable String getTenantId()
    {
        return _tenantId;
    }

    @Override
    public String toString()
    {
        // Guava's helper prints each field under its underscore name and writes null values out
        // instead of leaving them out.
        return MoreObjects.toStringHelper(getClass())
            .add("_externalId", _externalId)
            .add("_domain", _domain)
            .add("_fieldId", _fieldId)
            .add("_tenantId", _tenantId)
            .toString();
    }
}
