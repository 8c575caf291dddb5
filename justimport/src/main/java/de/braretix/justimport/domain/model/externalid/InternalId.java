/*
 * Minimal type for the internal side of an ExternalIdMapping, needing only a string form.
 */
package de.braretix.justimport.domain.model.externalid;

public interface InternalId {
    String asString();
}
