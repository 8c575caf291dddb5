/*
 * Identifies a user group by a UUID, tagged with the USER_GROUP item type through the shared
 * UUID-based id base class. It can be built from a UUID, from a UUID string, or as a random value.
 */
package de.braretix.justimport.domain.model.usergroup;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.justimport.domain.model.common.AbstractUUIDBasedId;
import de.braretix.justimport.domain.model.common.IdParser;
import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.externalid.InternalId;

import java.util.UUID;

/**
 * Identifies an internal user group.
 */
public class UserGroupId extends AbstractUUIDBasedId implements InternalId {

    public UserGroupId(UUID id) {
        super(id, ItemType.USER_GROUP);
    }

    public UserGroupId(String id) {
        this(UUID.fromString(id));
    }

    public static UserGroupId random() {
        return new UserGroupId(UUID.randomUUID());
    }

    /**
     * Jackson uses this for deserialization. IdParser receives the USER_GROUP type and uses the
     * String constructor as its factory.
     */
    @JsonCreator
    public static UserGroupId parse(final String groupId) {
        return IdParser.parse(ItemType.USER_GROUP, groupId, UserGroupId::new);
    }
}
