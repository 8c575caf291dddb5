/*
 * Profile import settings; an external id attribute of exactly objectGUID or guid marks ids as
 * GUIDs.
 */
package de.braretix.justimport.business;

import java.util.Set;

public interface ProfileImportConfig {

  String getExternalIdAttribute();

  default boolean getExternalIdIsGUID() {
    return Set.of("objectGUID", "guid").contains(getExternalIdAttribute());
  }

  String getDefaultDomain();
}
