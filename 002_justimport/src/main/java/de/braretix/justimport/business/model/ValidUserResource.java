/*
 * Holds a SCIM UserResource that passed validation and manager normalization, offering entry
 * points through of, patch and Builder.build. Each path ends in of, which first checks required
 * attributes and the password, then deep-copies the resource and drops a lone text-valued manager.
 * This keeps the wrapped user's given and family names present for the getters. Copies are made
 * with a JSON round trip, so callers never share the inner resource through asUserResource or a
 * builder. setId is the one method that changes the held resource in place.
 */
package de.braretix.justimport.business.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.PreconditionFailedException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import de.braretix.justimport.util.PatchRequestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Wrapper class around a {@link UserResource} either intakes the user resource or throws. In other words
 * contains a {@link UserResource} that has been proven to be valid.
 */
public final class ValidUserResource {

    /**
     * Full SCIM path of the enterprise extension's manager attribute; it is used when reading and
     * removing manager values.
     */
    public static final String MANAGER_PATH = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager";
    public static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Password lengths from 8 to 256 characters inclusive are accepted.
     */
    public static final int MAX_PASSWORD_LENGTH = 256;
    /**
     * Never null, and always the normalized copy made in of, so outside references to the input
     * cannot change it.
     */
    private final UserResource _user;

    private ValidUserResource(final UserResource user) {
        _user = user;
    }

    /**
     * Validation runs on the caller's resource; normalization then works on a copy, leaving the
     * input unchanged.
     */
    public static ValidUserResource of(final UserResource user) throws ScimException {
        validate(user);
        final UserResource normalized = normalizeManagerValues(user);
        return new ValidUserResource(normalized);

    }

    /**
     * All missing attributes are collected before failing, so one error lists them all: a user
     * without userName and name gets "Missing required attributes: userName, name". The name
     * sub-fields are only checked when name exists. The password is checked only after the
     * required attributes pass.
     */
    public static void validate(final UserResource user) throws BadRequestException {
        final List<String> missingAttributes = new ArrayList<>();

        if (user.getUserName() == null) {
            missingAttributes.add("userName");
        }
        if (user.getExternalId() == null) {
            missingAttributes.add("externalId");
        }
        final Name name = user.getName();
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
                    "Missing required attributes: " + String.join(", ", missingAttributes),
                    "invalidValue");
        }

        validatePassword(user.getPassword());
    }

    /**
     * Validates the password.
     * <p/>
     * This method assumes:
     * <ul>
     * <li>a {@code null password} will be ignored to support all non-password user updates</li>
     * <li>a {@code blank password} and a {@code delete attribute password} are rejected with an error.</li>
     * </ul>
     *
     * @param password the password to validate
     * @throws BadRequestException if the password does not conform to current rules.
     */
    private static void validatePassword(@Nullable final String password) throws BadRequestException {
        // no password given: nothing to validate
        if (password == null) {
            // A null password is how updates that do not touch the password pass through.
            return;
        }

        // blank passwords -> reject
        if (password.isBlank()) {
            // This runs before the length checks, so ten spaces give the blank message rather than
            // a length one.
            throw new BadRequestException("Password cannot be blank.", "invalidValue");
        }

        // reject, password updates need to overwrite the password value
        if ("JUST_SOCIAL_DELETE_ATTRIBUTE".equals(password)) {
            throw new BadRequestException("Password cannot be deleted - only changed.", "invalidValue");
        }

        // Length counts UTF-16 chars: a 7-char password fails here, 8 passes, and 257 fails at the
        // next check.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new BadRequestException(
                    "Password needs to be at least %d characters long.".formatted(MIN_PASSWORD_LENGTH),
                    "invalidValue");
        }

        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new BadRequestException(
                    "Password cannot be longer than %d characters.".formatted(MAX_PASSWORD_LENGTH),
                    "invalidValue");
        }
    }

    /**
     * The patch is applied to a deep copy, and the result goes back through of, so a patch that
     * removes a required attribute or sets a bad password throws.
     */
    public static ValidUserResource patch(final ValidUserResource user, final PatchRequest request) throws ScimException, JsonProcessingException {
        final UserResource fixedUser = PatchRequestUtils.patchUser(user.asUserResource(), request);
        return of(fixedUser);
    }

    /**
     * Only a manager given as exactly one plain text node is removed. An object value, or more
     * than one value, is kept unchanged.
     */
    private static UserResource normalizeManagerValues(final UserResource inputUser) throws PreconditionFailedException {
        try {
            final UserResource user = deepCopy(inputUser);

            final List<JsonNode> managerValues = user.getExtensionValues(Path.fromString(MANAGER_PATH));
            if (managerValues.size() == 1 && managerValues.get(0) instanceof TextNode) {
                // a manager given as a single plain text value is removed
                user.removeExtensionValues(Path.fromString(MANAGER_PATH));
            }

            return user;
        } catch (ScimException e) {
            // Path parsing and extension access can raise ScimException; it is rethrown as
            // PreconditionFailedException with the cause attached.
            throw new PreconditionFailedException("Could not normalize manager values on given user resource", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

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

    public String getGivenName() {
        // Safe from null dereference because validation guarantees a name with given and family
        // names.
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
     * Mutates the held resource directly; copies obtained earlier from asUserResource keep the old
     * id.
     */
    public void setId(final String id) {
        _user.setId(id);
    }

    public boolean getActive() {
        // A missing active flag is reported as false.
        return toPrimitiveBool(_user.getActive());
    }

    public @Nullable String getPassword() {
        return _user.getPassword();
    }

    /**
     * Returns a deep copy of the {@link UserResource} contained in this object.
     *
     * @return a deep copy of the UserResource
     */
    public UserResource asUserResource() {
        return deepCopy(_user);
    }

    private static boolean toPrimitiveBool(@Nullable final Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    /**
     * Serializes to a JSON string and reads it back with the SCIM library's configured mapper. Any
     * IOException becomes an unchecked IllegalStateException.
     */
    private static UserResource deepCopy(final UserResource original) {
        try {
            final String jsonNode = JsonUtils.getObjectWriter()
                    .writeValueAsString(original);
            return JsonUtils.getObjectReader()
                    .forType(UserResource.class)
                    .readValue(jsonNode);
        } catch (IOException x) {
            throw new IllegalStateException("Failed to create deep copy of UserResource", x);
        }
    }

    /**
     * Accumulates values on a mutable UserResource and validates only in build. Missing fields
     * surface there as BadRequestException, not in the setters.
     */
    public static class Builder {

        /**
         * Owned by this builder alone; from a source it is a fresh copy, so edits never reach the
         * source object.
         */
        private final UserResource _userResource;

        public Builder() {
            _userResource = new UserResource();
        }

        private Builder(final ValidUserResource source) {
            // Works on a copy of the source's copy, leaving the source wrapper untouched.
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

        public Builder withGivenName(final String givenName) {
            // The name object is created on first use, so name setters can be called in any order.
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

        public Builder withHonorificPrefix(@Nullable final String honorificPrefix) {
            final Name name = ensureName();
            name.setHonorificPrefix(honorificPrefix);
            return this;
        }

        public Builder withHonorificSuffix(@Nullable final String honorificSuffix) {
            final Name name = ensureName();
            name.setHonorificSuffix(honorificSuffix);
            return this;
        }

        public Builder withActive(final boolean active) {
            _userResource.setActive(active);
            return this;
        }

        public Builder withDisplayName(@Nullable final String displayName) {
            _userResource.setDisplayName(displayName);
            return this;
        }

        public Builder withEmail(@Nullable final String email, final boolean primary) {
            // A null email leaves any existing emails untouched; otherwise the list is replaced
            // with this single entry.
            if (email != null) {
                final Email emailObj = new Email().setValue(email)
                        .setPrimary(primary);
                _userResource.setEmails(Collections.singletonList(emailObj));
            }
            return this;
        }

        public Builder withEmail(final Email email, final Email... emails) {
            // Replaces all emails with the given ones, the first argument first.
            _userResource.setEmails(email, emails);
            return this;
        }

        public Builder withPassword(@Nullable final String password) {
            _userResource.setPassword(password);
            return this;
        }

        public ValidUserResource build() throws ScimException {
            // Runs the full of pipeline; because normalization copies, later builder changes do
            // not affect the returned object.
            return ValidUserResource.of(_userResource);
        }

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
