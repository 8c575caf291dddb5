/*
 * Profile identifier stored as a string but read as a number by the long conversions; parse
 * accepts "PROFILE,value" or a bare value.
 */
package de.braretix.justimport.domain.model.profile;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.justimport.domain.model.common.IdParser;
import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.StringId;
import de.braretix.justimport.domain.model.externalid.InternalId;

public class ProfileId extends StringId implements InternalId {

    public ProfileId(final String id) {
        super(id, ItemType.PROFILE);
    }

    public static ProfileId fromLongId(Long id) {
        return new ProfileId(id.toString());
    }

    /**
     * Long.parseLong throws NumberFormatException when the stored value is not numeric.
     */
    public static Long toLongId(ProfileId id) {
        return Long.parseLong(id.getId());
    }

    @JsonCreator
    public static ProfileId parse(final String profileId) {
        return IdParser.parse(ItemType.PROFILE, profileId, ProfileId::new);
    }

    public Long getLongId() {
        return Long.parseLong(getId());
    }

    public static boolean isProfileId(final InternalId id) {
        // Relies on asString, which for AbstractId-based ids is "TYPE,value"; "PROFILE,42" passes,
        // while a TenantId's "TENANT,..." fails the type check.
        return isProfileId(id.asString());
    }
    public static boolean isProfileId(final String id) {
        // parse never checks the value itself, so any comma-free string such as "42" or "abc"
        // counts; null and mismatched prefixes make parse throw, which yields false.
        try {
            parse(id);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

}
