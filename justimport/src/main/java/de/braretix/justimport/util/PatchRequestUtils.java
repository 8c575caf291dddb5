/*
 * Checks SCIM PATCH requests for users and applies them after rewriting their operations into a
 * form the patch engine accepts. patchUser rewrites in a fixed order: each operation without a
 * path is split into one operation per key of its value, a replace of an attribute the user lacks
 * becomes an add, and manager operations whose value does not read as a Manager are dropped. The
 * remaining operations are applied to the user's generic JSON form, which is then read back as a
 * UserResource.
 */
package de.braretix.justimport.util;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.Manager;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import de.braretix.justimport.business.model.ValidUserResource;
import de.braretix.justimport.util.Constants.Scim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public class PatchRequestUtils {

  private static final Logger LOG = LoggerFactory.getLogger(PatchRequestUtils.class);

  /**
   * Validates that the number of operations in the PatchRequest is within the allowed limit.
   */
  public static void validateOperationCount(final PatchRequest request) throws BadRequestException {
    final List<PatchOperation> operations = request.getOperations();
    // A null operations list counts as zero; 101 operations are rejected and 100 pass. The second
    // argument is the SCIM error type.
    final int operationCount = operations != null ? operations.size() : 0;
    if (operationCount > Scim.PATCH_MAX_OPERATIONS) {
      throw new BadRequestException(String.format(
          "PATCH request contains too many operations: %d. The maximum allowed is %d.",
          operationCount,
          Scim.PATCH_MAX_OPERATIONS
      ), "invalidValue");
    }
  }

  public static UserResource patchUser(final UserResource user, final PatchRequest patch) throws
      ScimException,
      JsonProcessingException {
    final PatchRequest fixedPatch = fixPatchRequest(user, patch);
    final GenericScimResource genericResource = user.asGenericScimResource();
    // Any ScimException from applying an operation reaches the caller unchanged.
    fixedPatch.apply(genericResource);

    return JsonUtils.getObjectReader()
        .forType(UserResource.class)
        .readValue(genericResource.getObjectNode().toString());
  }

  /**
   * Tries to fix the received {@link PatchRequest}
   */
  private static PatchRequest fixPatchRequest(final UserResource user, final PatchRequest request) {
    final List<PatchOperation> fixedOperations = fixOperations(user, request);
    return new PatchRequest(filterInvalidValues(fixedOperations));
  }

  private static List<PatchOperation> fixOperations(final UserResource user, final PatchRequest
      request) {
    // Path expansion must run first, because the type fix needs each operation's path to look up
    // the current value.
    return fixMissingPath(request).stream()
        .map(operation -> fixOperationType(user, operation))
        .toList();
  }

  private static PatchOperation fixOperationType(final UserResource user,
      final PatchOperation operation) {
    // For example, replacing title on a user with no title becomes an add of that title; a replace
    // without a JSON value stays as it is.
    if (PatchOpType.REPLACE.equals(operation.getOpType())
        && !hasAttributeValue(user, operation.getPath())
        && operation.getJsonNode() != null) {
      return PatchOperation.add(operation.getPath(), operation.getJsonNode());
    }
    return operation;
  }

  private static boolean hasAttributeValue(final UserResource user, final @Nullable Path path) {
    try {
      // A missing path, a NullNode value or a ScimException all count as absent, which turns a
      // replace into an add.
      return path != null &&
          !(user.asGenericScimResource().getValue(path) instanceof NullNode);
    } catch (ScimException e) {
      LOG.error("Error parsing user resource: ${}", user);
      return false;
    }
  }

  private static List<PatchOperation> fixMissingPath(final PatchRequest request) {

    final List<PatchOperation> fixedOperations = new ArrayList<>();
    final List<PatchOperation> originalOperations = request.getOperations();

    originalOperations.forEach(operation -> {
      if (operation.getPath() != null) {
        fixedOperations.add(operation);
        return;
      } else {
        try {
          // For a pathless operation the value is read as a map from attribute path to value. A
          // null value drops the operation, and a value that cannot be read as a map throws
          // IllegalStateException.
          final HashMap<String, Object> values = operation.getValue(HashMap.class);

          if (values == null) {
            return;
          }

          // HashMap order is unspecified, so operations expanded from one map may come out in any
          // order.
          values.forEach((key, value) -> {
            final PatchOperation fixedOp = fixOperation(operation.getOpType(), key, value);
            if (fixedOp != null) {
              fixedOperations.add(fixedOp);
            }
          });
        } catch (JsonProcessingException e) {
          throw new IllegalStateException(
              String.format("Received incompatible PatchOperation: %s", operation));
        }
      }
    });

    return fixedOperations;
  }

  private static List<PatchOperation> filterInvalidValues(final List<PatchOperation> operations) {
    return operations.stream()
        .filter(operation -> !hasInvalidManagerAttribute(operation))
        .toList();
  }

  private static boolean hasInvalidManagerAttribute(final PatchOperation operation) {
    final Path path = operation.getPath();
    // Only operations whose path text exactly equals the manager path are checked; an unreadable
    // value drops the operation and is logged at info level.
    if (path != null && path.toString().equals(ValidUserResource.MANAGER_PATH)) {
      try {
        operation.getValue(Manager.class);
        return false;
      } catch (JsonProcessingException e) {
        LOG.info("Found invalid manager attribute. Ignoring. Operation: {}", operation);
        return true;
      }
    }
    return false;
  }

  private static @Nullable PatchOperation fixOperation(final PatchOpType opType, final String key,
      final Object value) {
    try {
      // For example, the key name.givenName with the value Ann becomes an operation of the same
      // type at that path; a key that fails to parse is logged and dropped by returning null.
      final Path path = Path.fromString(key);
      final JsonNode valueNode = JsonUtils.valueToNode(value);
      return PatchOperation.create(opType, path, valueNode);
    } catch (BadRequestException | IllegalArgumentException e) {
      LOG.error("Could not fix operation", e);
      return null;
    }
  }
}
