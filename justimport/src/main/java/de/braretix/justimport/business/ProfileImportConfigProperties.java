/*
 * Binds just.import.profile properties and serves them through ProfileImportConfig, where the
 * external id setting appears as getExternalIdAttribute.
 */
package de.braretix.justimport.business;

import org.jspecify.annotations.NullUnmarked;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("just.import.profile")
@Validated
@NullUnmarked
public class ProfileImportConfigProperties implements ProfileImportConfig {
  private String _externalId;

  /**
   * The empty-string default keeps getDefaultDomain non-null when the property is unset, whereas
   * _externalId stays null in that case.
   */
  private String _defaultDomain = "";

  public String getExternalId() {
    return _externalId;
  }

  public void setExternalId(final String externalId) {
    this._externalId = externalId;
  }

  @Override
  public String getExternalIdAttribute() {
    return getExternalId();
  }

  @Override
  public String getDefaultDomain() {
    return _defaultDomain;
  }

  public void setDefaultDomain(final String defaultDomain) {
    _defaultDomain = defaultDomain;
  }
}
