/*
 * Builds user parameters from a ValidUserResource, taking userName as email and givenName and
 * familyName as first and last name. Every field is serialized, nulls included, and the compact
 * constructor turns the SCIM delete marker in the honorifics into null.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.braretix.justimport.util.Constants.Scim;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.ALWAYS)
public record ToroUserParams(String externalId, String email, String firstName, String lastName,
        @Nullable String honorificPrefix, @Nullable String honorificSuffix, boolean active,
        @Nullable String password, @Nullable ProfilePictureUpdate profilePicture) {

    /**
     * getActive yields false when the resource has no active flag, and the picture update is null
     * when no picture value is present.
     */
    public static ToroUserParams fromUserResource(final ValidUserResource user) {
        return new ToroUserParams(user.getExternalId(), user.getUserName(), user.getGivenName(),
                user.getFamilyName(), user.getHonorificPrefix(), user.getHonorificSuffix(),
                user.getActive(), user.getPassword(), user.getProfilePictureUpdate());
    }

    /**
     * Runs on every construction path, so no instance holds the marker as an honorific; other
     * fields, password included, pass through unchanged.
     */
    public ToroUserParams {
        honorificPrefix = nullIfDeleteAttribute(honorificPrefix);
        honorificSuffix = nullIfDeleteAttribute(honorificSuffix);
    }

    private static @Nullable String nullIfDeleteAttribute(final @Nullable String value) {
        return Scim.DELETE_ATTRIBUTE_VALUE_MARKER.equals(value) ? null : value;
    }
}
