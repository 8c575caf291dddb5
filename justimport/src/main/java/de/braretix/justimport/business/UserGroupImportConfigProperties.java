/*
 * Binds just.import.usergroup properties into a nested LdapConfig and a top-level external id
 * attribute. It exposes them through UserGroupImportConfig by delegating each getter to one of
 * those two. Spring fills the nested object through getLdap and setLdap, so LDAP keys live under
 * just.import.usergroup.ldap.
 */
package de.braretix.justimport.business;

import javax.naming.Name;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.ldap.support.LdapUtils;

@ConfigurationProperties("just.import.usergroup")
public class UserGroupImportConfigProperties implements UserGroupImportConfig {

  /**
   * Created eagerly so that its defaults apply even when no ldap keys are configured.
   */
  private LdapConfig _ldap = new LdapConfig();
  /**
   * With this default, getExternalIdIsGUID is true unless the property is overridden with another
   * name.
   */
  private String _externalId = "objectGUID";

  public LdapConfig getLdap() {
    return this._ldap;
  }

  public void setLdap(final LdapConfig ldap) {
    this._ldap = ldap;
  }

  public String getExternalId() {
    return _externalId;
  }

  public void setExternalId(final String externalId) {
    this._externalId = externalId;
  }

  @Override
  public String getMembershipAttribute() {
    return getLdap().getMembershipAttribute();
  }

  @Override
  public String getMemberAttribute() {
    return getLdap().getMemberAttribute();
  }

  @Override
  public Name getUserGroupSearchBaseDn() {
    // The string is converted to an LDAP name on every call. The default empty string gives an
    // empty name, and a malformed DN makes LdapUtils throw at call time, not at startup.
    return LdapUtils.newLdapName(getLdap().getSearchBaseDn());
  }

  @Override
  public boolean useDirectGroupMembers() {
    return getLdap().isUseDirectGroupMembers();
  }

  @Override
  public String getFilter() {
    // Returns an empty string, not null, when no filter is configured.
    return getLdap().getFilter();
  }

  @Override
  public String getExternalIdAttribute() {
    return getExternalId();
  }

  @Override
  public int getLdapPageSize() {
    return getLdap().getPageSize();
  }

  @Override
  public boolean getUsePagination() {
    return getLdap().getUsePagination();
  }

  @Override
  public boolean getProfileCacheEnabled() {
    return getLdap().getProfileCacheEnabled();
  }

  @Override
  public @Nullable String getUserGroupNameAttribute() {
    return this.getLdap().getUserGroupNameAttribute();
  }

  /**
   * Holds the ldap-level properties and their defaults. Spring binds each field through its
   * setter.
   */
  static class LdapConfig {

    /**
     * Seeds _pageSize. It has no setter, so it is never bound itself.
     */
    private final int _defaultPageSize = 1000;
    private String _filter = "";
    /**
     * With memberOf and member as defaults, getMembershipInformationFromGroup is true unless the
     * member attribute is set blank.
     */
    private String _membershipAttribute = "memberOf";
    private String _memberAttribute = "member";
    private String _searchBaseDn = "";
    private boolean _useDirectGroupMembers = false;
    private @Nullable String _userGroupNameAttribute = null;
    /**
     * Pagination is off by default, while the profile cache below starts on.
     */
    private boolean _usePagination = false;
    private int _pageSize = _defaultPageSize;
    private boolean _profileCacheEnabled = true;

    public String getFilter() {
      return this._filter;
    }

    public void setFilter(final String filter) {
      this._filter = filter;
    }

    public String getMembershipAttribute() {
      return this._membershipAttribute;
    }

    public void setMembershipAttribute(final String membershipAttribute) {
      this._membershipAttribute = membershipAttribute;
    }

    public String getSearchBaseDn() {
      return this._searchBaseDn;
    }

    public void setSearchBaseDn(final String searchBaseDn) {
      this._searchBaseDn = searchBaseDn;
    }

    public boolean isUseDirectGroupMembers() {
      return _useDirectGroupMembers;
    }

    public void setUseDirectGroupMembers(final boolean useDirectGroupMembers) {
      this._useDirectGroupMembers = useDirectGroupMembers;
    }

    public String getMemberAttribute() {
      return _memberAttribute;
    }

    public void setMemberAttribute(final String memberAttribute) {
      this._memberAttribute = memberAttribute;
    }

    public int getPageSize() {
      return this._pageSize;
    }

    public void setPageSize(final int pageSize) {
      this._pageSize = pageSize;
    }

    public boolean getUsePagination() {
      return _usePagination;
    }

    public void setUsePagination(final boolean usePagination) {
      this._usePagination = usePagination;
    }

    public boolean getProfileCacheEnabled() {
      return this._profileCacheEnabled;
    }

    public void setProfileCacheEnabled(final boolean profileCacheEnabled) {
      this._profileCacheEnabled = profileCacheEnabled;
    }

    public @Nullable String getUserGroupNameAttribute() {
      return this._userGroupNameAttribute;
    }

    public void setUserGroupNameAttribute(final @Nullable String userGroupNameAttribute) {
      this._userGroupNameAttribute = userGroupNameAttribute;
    }
  }
}
