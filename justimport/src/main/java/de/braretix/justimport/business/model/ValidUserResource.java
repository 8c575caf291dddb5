/*
 * Wraps a SCIM user resource that has passed validation. of() checks the required fields, the
 * password bounds and the profile picture, then stores a deep copy with a lone string manager
 * value removed. patch() applies a patch request to a copy and revalidates the result through
 * of(), and the Builder assembles a raw resource that build() sends through the same path. The
 * profile picture lives in an extension attribute and is parsed on demand into a
 * ProfilePictureUpdate. asPersistableUserResource returns a copy without the picture and the
 * password.
 */
package de.braretix.justimport.business.model;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.PreconditionFailedException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import de.braretix.justimport.util.Constants.Scim;
import de.braretix.justimport.util.PatchRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * A wrapper around {@link UserResource} class that ensures required fields are present and provides utility methods.
 */
public final class ValidUserResource {

    /** Extension path for the manager of a user. */
    public static final String MANAGER_PATH = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager";

    /** Extension path for the profile picture of a user as base64 encoded image data. */
    public static final String PROFILE_PICTURE_PATH
            = "urn:ietf:params:scim:schemas:extension:justsocial:1.0:User:profilePicture";

    /**
     * Inclusive lower bound: a 7-character password is rejected, an 8-character one passes.
     */
    public static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * Inclusive upper bound: 256 characters pass and 257 fail, counted as String.length.
     */
    public static final int MAX_PASSWORD_LENGTH = 256;

    /**
     * Set only by of(), which always passes in a fresh copy, so the caller's original resource is
     * never stored here.
     */
    private final UserResource _user;

    private ValidUserResource(final UserResource user) {
        _user = user;
    }

    /**
     * Constructs a {@link ValidUserResource} from the given {@link UserResource}.
     * <p>
     * A deep copy of the given {@link UserResource} is wrapped; a single string manager value is removed from it.
     *
     * @param user the {@link UserResource} to wrap
     * @return a new {@link ValidUserResource} instance
     * @throws ScimException if required fields are missing or the manager value is invalid
     */
    public static ValidUserResource of(final UserResource user) throws ScimException {
        // Validation runs on the caller's resource before anything is copied, so invalid input
        // fails early.
        validate(user);
        final UserResource normalized = normalizeManagerValues(user);
        return new ValidUserResource(normalized);
    }

    /**
     * Validates whether the given {@link UserResource} contains all required fields (userName, externalId, givenName,
     * familyName) for a {@link ValidUserResource} and whether its password and profile picture are valid.
     *
     * @param user the {@link UserResource} to validate
     * @throws BadRequestException if any required field is missing or the password or profile picture is invalid
     */
    public static void validate(final UserResource user) throws BadRequestException {
        // All gaps are collected before throwing. For example, a user with userName but no
        // externalId and no name gets "Missing required attributes: externalId, name".
        final List<String> missingAttributes = new ArrayList<>();
        if (user.getUserName() == null) {
            missingAttributes.add("userName");
        }
        if (user.getExternalId() == null) {
            missingAttributes.add("externalId");
        }
        final Name name = user.getName();
        // When name is absent, its sub-fields are not reported separately.
        if (name == null) {
            missingAttributes.add("name");
        } else {
            if (name.getGivenName() == null) {
                missingAttributes.add("name.givenName");
            }
            if (name.getFamilyName() == null) {
                missingAttributes.add("name.familyName");
            }
        }

        if (!missingAttributes.isEmpty()) {
            throw new BadRequestException(
                    "Missing required attributes: " + String.join(", ", missingAttributes), "invalidValue");
        }
        // These checks run only once the required fields are present, and each one throws on its
        // first failure.
        validatePassword(user.getPassword());
        validateProfilePicture(user);
    }

    /**
     * An absent value, a blank value or the delete marker is accepted without parsing. Anything
     * else must parse as PNG, JPEG or GIF base64, and the parse message becomes the error detail.
     */
    private static void validateProfilePicture(final UserResource user) throws BadRequestException {
        final String rawValue = readProfilePictureValue(user);
        if (rawValue == null || Scim.DELETE_ATTRIBUTE_VALUE_MARKER.equals(rawValue)) {
            return;
        }
        try {
            ProfilePicture.parse(rawValue);
        } catch (final IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), "invalidValue");
        }
    }

    /**
     * Shared by validation and getProfilePictureUpdate. A failure to parse the fixed path becomes
     * IllegalStateException, while a bad value becomes BadRequestException.
     */
    private static @Nullable String readProfilePictureValue(final UserResource user) throws BadRequestException {
        final List<JsonNode> values;
        try {
            values = user.getExtensionValues(Path.fromString(PROFILE_PICTURE_PATH));
        } catch (final ScimException e) {
            throw new IllegalStateException("Could not read profile picture from user resource", e);
        }
        if (values.isEmpty()) {
            return null;
        }
        // The size check rejects several values, and the pattern match both tests for a string
        // node and binds it.
        if (values.size() != 1 || !(values.getFirst() instanceof final TextNode node)) {
            throw new BadRequestException("Profile picture must be a single base64 encoded string", "invalidValue");
        }
        final String value = node.textValue();
        // A blank string counts as no picture, so it neither sets nor deletes one.
        return value.isBlank() ? null : value;
    }

    /**
     * Null means no password is being set. The checks run in the order blank, delete marker,
     * length, so a password of 3 spaces reports blank rather than too short.
     */
    private static void validatePassword(@Nullable final String password) throws BadRequestException {
        if (password == null) {
            return;
        }
        if (password.isBlank()) {
            throw new BadRequestException("Password cannot be blank.", "invalidValue");
        }
        if (Scim.DELETE_ATTRIBUTE_VALUE_MARKER.equals(password)) {
            throw new BadRequestException("Password cannot be deleted - only changed.", "invalidValue");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new BadRequestException(
                    String.format("Password needs to be at least %d characters long.", MIN_PASSWORD_LENGTH), "invalidValue");
        }
        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new BadRequestException(
                    String.format("Password cannot be longer than %d characters.", MAX_PASSWORD_LENGTH), "invalidValue");
        }
    }

    /**
     * The patch is applied to a copy, so the given instance stays unchanged. of() then revalidates
     * the result, which rejects a patch that removes a required field and re-normalizes the
     * manager value.
     */
    public static ValidUserResource patch(final ValidUserResource user, final PatchRequest request)
            throws ScimException, JsonProcessingException {
        final UserResource fixedUser = PatchRequestUtils.patchUser(user.asUserResource(), request);
        return of(fixedUser);
    }

    private static UserResource normalizeManagerValues(final UserResource inputUser) throws PreconditionFailedException {
        try {
            // Copying first leaves the caller's resource with its manager value. Only exactly one
            // JSON string value is removed; an object or several values are kept.
            final UserResource user = deepCopy(inputUser);
            final List<JsonNode> managerValues = user.getExtensionValues(Path.fromString(MANAGER_PATH));

            if (managerValues.size() == 1 && managerValues.get(0) instanceof TextNode) {
                // a single plain string value for the manager is treated as not present
                user.removeExtensionValues(Path.fromString(MANAGER_PATH));
            }
            return user;
        } catch (final ScimException e) {
            // PreconditionFailedException is a ScimException, so it fits the throws clause of
            // of().
            throw new PreconditionFailedException(
                    "Could not normalize manager values on given user resource", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder starts from a copy, so changes made through it never alter this instance.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public String getUserName() {
        return _user.getUserName();
    }

    public Name getName() {
        return _user.getName();
    }

    public String getExternalId() {
        return _user.getExternalId();
    }

    /**
     * of() has ensured that name, givenName and familyName are present, so these getters do not
     * meet a missing name.
     */
    public String getGivenName() {
        return getName().getGivenName();
    }

    public String getFamilyName() {
        return getName().getFamilyName();
    }

    public @Nullable String getHonorificPrefix() {
        return getName().getHonorificPrefix();
    }

    public @Nullable String getHonorificSuffix() {
        return getName().getHonorificSuffix();
    }

    /**
     * Writes directly into the wrapped resource, so the id appears in every later asUserResource
     * copy.
     */
    public void setId(final String id) {
        _user.setId(id);
    }

    /**
     * A missing active flag reads as false.
     */
    public boolean getActive() {
        return toPrimitiveBool(_user.getActive());
    }

    public @Nullable String getPassword() {
        return _user.getPassword();
    }

    /**
     * Re-reads and re-parses the stored extension on each call. Null means no change and the
     * marker means deletion. Failures surface as IllegalStateException because of() already
     * validated this same value.
     */
    public @Nullable ProfilePictureUpdate getProfilePictureUpdate() {
        try {
            final String rawValue = readProfilePictureValue(_user);
            if (rawValue == null) {
                return null;
            }
            return Scim.DELETE_ATTRIBUTE_VALUE_MARKER.equals(rawValue)
                    ? ProfilePictureUpdate.deletion()
                    : ProfilePictureUpdate.of(ProfilePicture.parse(rawValue));
        } catch (final BadRequestException | IllegalArgumentException e) {
            throw new IllegalStateException("Profile picture of an already validated user resource is invalid", e);
        }
    }

    /**
     * Returns a fresh copy on each call, so patching or building from the result cannot alter this
     * instance.
     */
    public UserResource asUserResource() {
        return deepCopy(_user);
    }

    /**
     * Returns a UserResource safe to persist.
     * <p>
     * Returns a deep copied version of _user but without password and profile picture.
     */
    public UserResource asPersistableUserResource() {
        final UserResource persistable = asUserResource().setPassword(null);
        try {
            // Removal works on the copy only, so getPassword and getProfilePictureUpdate on this
            // instance still return their values.
            persistable.removeExtensionValues(Path.fromString(PROFILE_PICTURE_PATH));
        } catch (final ScimException e) {
            throw new IllegalStateException("Could not remove profile picture from user resource", e);
        }
        return persistable;
    }

    private static boolean toPrimitiveBool(final @Nullable Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    /**
     * Creates a deep copy of the given {@link UserResource} by serializing and deserializing it with Jackson.
     *
     * @param original the {@link UserResource} to copy
     * @return a deep copy of the given {@link UserResource}
     */
    private static UserResource deepCopy(final UserResource original) {
        try {
            // Round-trips through the SCIM library's own configured Jackson writer and reader, so
            // the copy shares no objects with the original.
            final String jsonNode = JsonUtils.getObjectWriter().writeValueAsString(original);
            return JsonUtils.getObjectReader()
                    .forType(UserResource.class)
                    .readValue(jsonNode);
        } catch (final JsonProcessingException e) {
            throw new IllegalStateException("Failed to create deep copy of UserResource", e);
        }
    }

    /**
     * Mutates its own UserResource and defers every check to build(). A builder missing userName,
     * externalId or the name parts fails at build() with BadRequestException.
     */
    public static class Builder {

        private final UserResource _userResource;

        public Builder() {
            _userResource = new UserResource();
        }

        /**
         * Creates a new {@link Builder} and initializes it with the given {@link ValidUserResource}.
         *
         * @param source the {@link ValidUserResource} to use as a starting point
         */
        private Builder(final ValidUserResource source) {
            _userResource = deepCopy(source.asUserResource());
        }

        public Builder withId(final String id) {
            _userResource.setId(id);
            return this;
        }

        public Builder withUserName(final String userName) {
            _userResource.setUserName(userName);
            return this;
        }

        public Builder withExternalId(final String externalId) {
            _userResource.setExternalId(externalId);
            return this;
        }

        /**
         * ensureName creates the Name on first use, so the name setters can be called in any
         * order.
         */
        public Builder withGivenName(final String givenName) {
            final Name name = ensureName();
            name.setGivenName(givenName);
            return this;
        }

        public Builder withMiddleName(final String middleName) {
            final Name name = ensureName();
            name.setMiddleName(middleName);
            return this;
        }

        public Builder withFamilyName(final String familyName) {
            final Name name = ensureName();
            name.setFamilyName(familyName);
            return this;
        }

        public Builder withHonorificPrefix(final @Nullable String honorificPrefix) {
            final Name name = ensureName();
            name.setHonorificPrefix(honorificPrefix);
            return this;
        }

        public Builder withHonorificSuffix(final @Nullable String honorificSuffix) {
            final Name name = ensureName();
            name.setHonorificSuffix(honorificSuffix);
            return this;
        }

        public Builder withActive(final boolean active) {
            _userResource.setActive(active);
            return this;
        }

        /**
         * Stores the text as given and replaces any earlier value; its format is checked only when
         * build() validates it.
         */
        public Builder withProfilePicture(final String base64Data) {
            try {
                _userResource.replaceExtensionValue(Path.fromString(PROFILE_PICTURE_PATH), TextNode.valueOf(base64Data));
            } catch (final ScimException e) {
                throw new IllegalStateException("Could not set profile picture on user resource", e);
            }
            return this;
        }

        public Builder withDisplayName(final @Nullable String displayName) {
            _userResource.setDisplayName(displayName);
            return this;
        }

        /**
         * A null email leaves existing emails untouched; otherwise the whole list is replaced by a
         * single entry.
         */
        public Builder withEmail(final @Nullable String email, final boolean primary) {
            if (email != null) {
                final Email emailObj = new Email().setValue(email).setPrimary(primary);
                _userResource.setEmails(Collections.singletonList(emailObj));
            }
            return this;
        }

        /**
         * Replaces the whole email list with the given entries.
         */
        public Builder withEmail(final Email email, final Email... emails) {
            _userResource.setEmails(email, emails);
            return this;
        }

        /**
         * Null clears the password; a set value is checked against the length bounds at build().
         */
        public Builder withPassword(final @Nullable String password) {
            _userResource.setPassword(password);
            return this;
        }

        /**
         * Each call validates and copies the current state, so one builder can produce several
         * independent instances.
         */
        public ValidUserResource build() throws ScimException {
            return ValidUserResource.of(_userResource);
        }

        /**
         * Returns the existing Name or attaches a new empty one, so later setters always have a
         * target.
         */
        private Name ensureName() {
            Name name = _userResource.getName();
            if (name == null) {
                name = new Name();
                _userResource.setName(name);
            }
            return name;
        }
    }
}
