/*
 * Spring binds the just.import prefix through setExternalSystemId, and the value is served through
 * JustImportConfig. If the property is never set, the getter returns null.
 */
package de.braretix.justimport.business;

import org.jspecify.annotations.NullUnmarked;
import org.springframework.boot.context.properties.ConfigurationProperties;

@NullUnmarked
@ConfigurationProperties("just.import")
public class JustImportConfigProperties implements JustImportConfig {
  private String _externalSystemId;

  @Override
  public String getExternalSystemId() {
    return _externalSystemId;
  }

  public void setExternalSystemId(final String externalSystemId) {
    _externalSystemId = externalSystemId;
  }
}
