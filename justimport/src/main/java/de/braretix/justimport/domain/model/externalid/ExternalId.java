/*
 * External identifier whose value is a string, optionally qualified by a domain, with its type
 * chosen per instance rather than fixed by the class.
 */
package de.braretix.justimport.domain.model.externalid;

import com.google.common.base.Joiner;

import de.braretix.justimport.domain.model.common.ItemType;
import de.braretix.justimport.domain.model.common.StringId;

import org.jspecify.annotations.Nullable;

public class ExternalId extends StringId {

  /**
   * A null domain is dropped, so ("u1", null) gives "u1" and ("u1", "corp") gives "u1@corp".
   */
  private static final Joiner EXTERNAL_ID_JOINER = Joiner.on("@").skipNulls();

  public ExternalId(final String id, final ItemType type) {
    super(id, type);
  }

  public ExternalId(
      final String externalId, final @Nullable String domain, final ItemType type) {
    this(EXTERNAL_ID_JOINER.join(externalId, domain), type);
  }

  public static ExternalId parse(final @Nullable String idStr) {
      if (idStr != null) {
          // The limit of 2 splits only at the first comma, so commas inside the value survive; an
          // unknown type name makes valueOf throw IllegalArgumentException.
          String[] parts = idStr.split(",", 2);
          if (parts.length == 2) {
              ItemType itemType = ItemType.valueOf(parts[0]);
              return new ExternalId(parts[1], itemType);
          }
      }
      throw new IllegalArgumentException("Could not parse '" + idStr + "'");
  }

}
