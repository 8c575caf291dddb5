/*
 * Holds every UserGroupImportConfig setting in final fields that the constructor sets once, and
 * the getters return them unchanged. The GUID check and the membership-source decision come from
 * the interface's default methods, which read these values.
 */
package de.braretix.justimport.business;

import javax.naming.Name;

import org.jspecify.annotations.Nullable;

public class UserGroupImportConfigImpl implements UserGroupImportConfig {

  private final String _externalId;
  private final String _filter;
  private final String _membershipAttribute;
  private final String _memberAttribute;
  /**
   * Name is a mutable JNDI type. The reference passed in is stored and returned as given, so
   * changes made by the caller or by a reader show up here.
   */
  private final Name _searchBaseDn;
  private final boolean _useDirectGroupMembers;
  private final @Nullable String _userGroupNameAttribute;
  private final int _pageSize;
  private final boolean _usePagination;
  private final boolean _profileCacheEnabled;

  /**
   * The parameter order differs from the field order. pageSize, usePagination and
   * profileCacheEnabled come before userGroupNameAttribute, which is last. Positional callers must
   * follow this order, because several neighbouring parameters share a type and a swap would still
   * compile.
   */
  public UserGroupImportConfigImpl(
      final String externalId,
      final String filter,
      final String membershipAttribute,
      final String memberAttribute,
      final Name searchBaseDn,
      final boolean useDirectGroupMembers,
      final int pageSize,
      final boolean usePagination,
      final boolean profileCacheEnabled,
      final @Nullable String userGroupNameAttribute) {
    _externalId = externalId;
    _filter = filter;
    _membershipAttribute = membershipAttribute;
    _memberAttribute = memberAttribute;
    _searchBaseDn = searchBaseDn;
    _useDirectGroupMembers = useDirectGroupMembers;
    _userGroupNameAttribute = userGroupNameAttribute;
    _pageSize = pageSize;
    _usePagination = usePagination;
    _profileCacheEnabled = profileCacheEnabled;
  }

  @Override
  public String getFilter() {
    return this._filter;
  }

  @Override
  public String getMembershipAttribute() {
    return this._membershipAttribute;
  }

  @Override
  public String getMemberAttribute() {
    return this._memberAttribute;
  }

  @Override
  public Name getUserGroupSearchBaseDn() {
    return this._searchBaseDn;
  }

  @Override
  public String getExternalIdAttribute() {
    return this._externalId;
  }

  @Override
  public boolean useDirectGroupMembers() {
    return this._useDirectGroupMembers;
  }

  @Override
  public int getLdapPageSize() {
    return this._pageSize;
  }

  @Override
  public boolean getUsePagination() {
    return this._usePagination;
  }

  @Override
  public boolean getProfileCacheEnabled() {
    return _profileCacheEnabled;
  }

  @Override
  public @Nullable String getUserGroupNameAttribute() {
    return this._userGroupNameAttribute;
  }
}
