/*
 * Settings for importing user groups from LDAP. They say where and how to search, which attributes
 * carry membership, ids and names, and whether paging and the profile cache are on.
 */
package de.braretix.justimport.business;

import java.util.Set;

import javax.naming.Name;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

public interface UserGroupImportConfig {

  String getMembershipAttribute();

  String getMemberAttribute();

  /**
   * Membership is read from the group side whenever a non-blank member attribute is configured. An
   * empty or whitespace-only value switches this off.
   */
  default boolean getMembershipInformationFromGroup() {
    return StringUtils.hasText(getMemberAttribute());
  }

  Name getUserGroupSearchBaseDn();

  boolean useDirectGroupMembers();

  @Nullable String getFilter();

  String getExternalIdAttribute();

  int getLdapPageSize();

  boolean getUsePagination();

  boolean getProfileCacheEnabled();

  default boolean getExternalIdIsGUID() {
    return Set.of("objectGUID", "guid").contains(getExternalIdAttribute());
  }

  @Nullable String getUserGroupNameAttribute();
}
