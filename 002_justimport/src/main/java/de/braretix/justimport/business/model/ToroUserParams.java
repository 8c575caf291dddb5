/*
 * Request body for creating or replacing a remote profile, built from a ValidUserResource. The
 * compact constructor runs on every construction path and maps the delete-attribute sentinel to
 * null for both honorific fields. Serialization then writes that null explicitly instead of
 * leaving the key out.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jspecify.annotations.Nullable;

/**
 * ALWAYS keeps null components as explicit JSON nulls, so a cleared honorific or absent password
 * is sent rather than dropped.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record ToroUserParams(String externalId,
                             String email,
                             String firstName,
                             String lastName,
                             @Nullable String honorificPrefix,
                             @Nullable String honorificSuffix,
                             boolean active,
                             @Nullable String password) {

    public ToroUserParams {
        // The sentinel means "remove this value"; turning it into null makes the explicit null
        // below carry the removal.
        honorificPrefix = nullIfDeleteAttribute(honorificPrefix);
        honorificSuffix = nullIfDeleteAttribute(honorificSuffix);
    }

    public static ToroUserParams fromUserResource(final ValidUserResource user) {
        return new ToroUserParams(
                user.getExternalId(),
                user.getUserName(), // userName is sent as email
                user.getGivenName(),
                user.getFamilyName(),
                user.getHonorificPrefix(),
                user.getHonorificSuffix(),
                toPrimitiveBool(user.getActive()),
                user.getPassword());
    }

    private static @Nullable String nullIfDeleteAttribute(@Nullable final String value) {
        return "JUST_SOCIAL_DELETE_ATTRIBUTE".equals(value) ? null : value;
    }

    private static boolean toPrimitiveBool(@Nullable final Boolean bool) {
        // Null and false both give false; only an explicit TRUE gives true.
        return Boolean.TRUE.equals(bool);
    }

}
