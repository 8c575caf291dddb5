/*
 * Turns SCIM request payloads into JSON trees, masks password values, and writes the masked text
 * at debug level to a dedicated logger. logRequestPayload passes each argument through
 * toRedactedString, which walks the tree recursively: arrays are descended element by element, and
 * each object is checked both for password fields and for patch operations whose path targets a
 * password.
 */
package de.braretix.justimport.util;

import com.unboundid.scim2.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Logs SCIM request payloads at debug level with password values redacted.
 */
public final class ScimLoggingUtils {

    static final Logger PAYLOAD_LOGGER = LogManager.getLogger("SCIM_REQUEST_PAYLOAD");
    static final String PASSWORD_ATTRIBUTE = "password";
    static final String REDACTED = "********";

    private ScimLoggingUtils() { /* do not instantiate */ }

    public static void logRequestPayload(String format, @Nullable Object... objects) {
        // Every argument is converted before the debug call, so this work happens whatever level
        // the logger is at.
        var params = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            params[i] = toRedactedString(objects[i]);
        }

        PAYLOAD_LOGGER.debug(format, params);
    }

    public static String toRedactedString(@Nullable Object payload) {
        if (payload == null) {
            // Null arguments skip JSON conversion and appear as the literal text null.
            return "null";
        }

        JsonNode root = JsonUtils.valueToNode(payload);
        redact(root);
        return root.toString();
    }

    private static void redact(JsonNode node) {
        if (node instanceof ObjectNode objectNode) {
            redactObject(objectNode);
        } else if (node instanceof ArrayNode arrayNode) {
            arrayNode.forEach(ScimLoggingUtils::redact);
        }
    }

    private static void redactObject(ObjectNode objectNode) {
        // patch operations carry the password in "value" when "path" targets it
        var pathNode = objectNode.get("path");
        if (pathNode != null
            && pathNode.isTextual()
            && isPasswordPath(pathNode.asText())
            && objectNode.has("value")) {
            // For example, {"op":"replace","path":"password","value":"x"} becomes value
            // "********".
            objectNode.put("value", REDACTED);
        }

        var fieldNames = new ArrayList<String>();
        // Names are collected before the loop so that put calls do not change the node while its
        // properties are being iterated.
        objectNode.properties().forEach(field -> fieldNames.add(field.getKey()));

        for (var fieldName : fieldNames) {
            // Matching ignores case, so "Password" is masked too, and a password field holding an
            // object is replaced whole.
            if (PASSWORD_ATTRIBUTE.equalsIgnoreCase(fieldName)) {
                objectNode.put(fieldName, REDACTED);
            } else {
                redact(objectNode.get(fieldName));
            }
        }
    }

    private static boolean isPasswordPath(String path) {
        var normalized = path.toLowerCase(Locale.ROOT);
        // For example, "name.password" matches, but "passwordHint" and "userPassword" do not.
        return normalized.equals(PASSWORD_ATTRIBUTE)
            || normalized.endsWith(":" + PASSWORD_ATTRIBUTE)
            || normalized.endsWith("." + PASSWORD_ATTRIBUTE);
    }
}
