/*
 * Exposes the configured external system identifier.
 */
package de.braretix.justimport.business;

public interface JustImportConfig {

  String getExternalSystemId();
}
