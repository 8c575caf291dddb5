package de.braretix.justimport.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.unboundid.scim2.common.exceptions.PreconditionFailedException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.UserResource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class ResourceUtils {

    /**
     * Full path of the enterprise extension's manager attribute, used both to read and to remove
     * its values.
     */
    public static final String MANAGER_PATH = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager";

    private static final Logger LOG = LoggerFactory.getLogger(ResourceUtils.class);

    /**
     * Validate required Attributes.
     *
     * @param user Resource to be validated.
     * @throws PreconditionFailedException If a required attribute was missing
     */
    public static void validateUserResource(final UserResource user) throws PreconditionFailedException {
        // Collects every missing attribute so that one exception reports them all, not just the
        // first.
        List<String> missingAttributes = new ArrayList<>();
        String firstName = null, lastName = null;
        // userName is treated as the email address; only its presence is checked.
        String email = user.getUserName();
        Name name = user.getName();
        if (name != null) {
            firstName = name.getGivenName();
            lastName = name.getFamilyName();
        }

        if (email == null) {
            missingAttributes.add("userName");
        }
        // When name is absent, givenName and familyName are also reported, so one gap gives three
        // entries.
        if (name == null) {
            missingAttributes.add("name");
        }
        if (firstName == null) {
            missingAttributes.add("givenName");
        }
        if (lastName == null) {
            missingAttributes.add("familyName");
        }
        if (user.getExternalId() == null) {
            missingAttributes.add("externalId");
        }

        if (missingAttributes.isEmpty()) {
            return;
        }

        // For example, a missing userName and externalId gives "Missing attributes: userName,
        // externalId".
        String errorMsg = "Missing attributes: " + String.join(", ", missingAttributes);
        throw new PreconditionFailedException(errorMsg);
    }

    /**
     * Remove invalid Values from resource.
     *
     * @param user Resource to be cleaned up.
     */
    public static void removeInvalidManagerValue(final UserResource user) {
        List<JsonNode> managerValues;
        try {
            managerValues = user.getExtensionValues(MANAGER_PATH);
        } catch (ScimException e) {
            // The path could not be resolved; leave the resource unchanged
            return;
        }
        // A single manager value holding a plain string instead of an object is invalid and gets removed.
        if (managerValues.size() == 1 && managerValues.get(0) instanceof TextNode) {
            try {
                user.removeExtensionValues(MANAGER_PATH);
            } catch (ScimException e) {
                // A failed removal is only logged; the invalid value stays and the caller sees no
                // exception.
                LOG.error("Found invalid manager attribute but was unable to remove it. User: {}", user, e);
            }
        }
    }
}
