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
    public static final String MANAGER_PATH = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager";
    private static final Logger LOG = LoggerFactory.getLogger(ResourceUtils.class);

    /**
     * Collects every missing attribute before failing so one exception lists them all. A user with
     * only userName set gives "Missing attributes: name, givenName, familyName, externalId".
     */
    public static void validateUserResource(final UserResource user) throws PreconditionFailedException {
        final List<String> missingAttributes = new ArrayList<>();

        String firstName = null;
        String lastName = null;

        final String email = user.getUserName();
        final Name name = user.getName();
        if (name != null) {
            firstName = name.getGivenName();
            lastName = name.getFamilyName();
        }

        if (email == null) {
            missingAttributes.add("userName");
        }

        if (name == null) {
            missingAttributes.add("name");
        }
        // A null name leaves both parts null, so givenName and familyName are reported alongside
        // name.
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

        final String errorMsg = "Missing attributes: " + String.join(", ", missingAttributes);

        throw new PreconditionFailedException(errorMsg);
    }

    /**
     * Removes an invalid manager attribute. A valid manager is a JSON object with the attribute "value"
     * containing the manager identifier.
     * If there is only one value and it is a {@link TextNode}, the value is removed.
     *
     * @param user {@link UserResource}, that might have an invalid manager attribute.
     */
    public static void removeInvalidManagerValue(final UserResource user) {
        List<JsonNode> managerValues;
        try {
            managerValues = user.getExtensionValues(MANAGER_PATH);
        } catch (ScimException e) {
            // Manager values cannot be read, so there is nothing to remove.
            return;
        }

        // Only a single text value counts as invalid. Several values, or one that is not text, are
        // left unchanged.
        if (managerValues.size() == 1 && managerValues.get(0) instanceof TextNode) {
            try {
                user.removeExtensionValues(MANAGER_PATH);
            } catch (ScimException e) {
                // A failed removal is logged, not thrown, so the user goes on with the text
                // manager value still present.
                LOG.error("Found invalid manager attribute but was unable to remove it. User: {}", user, e);
            }
        }
    }

}
