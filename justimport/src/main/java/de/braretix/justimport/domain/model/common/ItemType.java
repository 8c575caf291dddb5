/*
 * Kinds of identifiers; each name is the prefix in an id's string form.
 */
package de.braretix.justimport.domain.model.common;

public enum ItemType {
    PROFILE,
    USER_GROUP,
    TENANT,
    EXTERNAL_SYSTEM,
}
