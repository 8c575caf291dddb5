package de.braretix.justimport.config;

import de.braretix.justimport.domain.model.common.TenantId;

import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

  @Override
  public void addFormatters(final FormatterRegistry registry) {
    registry.addConverter(String.class, TenantId.class, TenantId::parse);
  }

}
