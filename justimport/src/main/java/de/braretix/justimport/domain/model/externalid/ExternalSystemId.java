/*
 * String identifier of an external system, always typed EXTERNAL_SYSTEM, so its string form is
 * "EXTERNAL_SYSTEM,value".
 */
package de.braretix.justimport.domain.model.externalid;

import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.StringId;

public class ExternalSystemId extends StringId {

    public ExternalSystemId(final String id) {
        super(id, ItemType.EXTERNAL_SYSTEM);
    }

}
