/*
 * Registers a resolver for authorization-context controller parameters, plus converters that turn
 * request strings into TenantId and SortOrder values.
 */
package de.braretix.justimport.config;

import com.unboundid.scim2.common.messages.SortOrder;

import de.braretix.justimport.auth.AuthorizationContextResolver;
import de.braretix.justimport.domain.model.common.TenantId;

import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration to support Authorization Context.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Override
    public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new AuthorizationContextResolver());
    }

    @Override
    public void addFormatters(final FormatterRegistry registry) {
        // TenantId::parse decides which tenant strings are accepted. For SortOrder, upper-casing
        // with Locale.ROOT turns "ascending" into ASCENDING whatever the default locale is, and an
        // unknown value makes valueOf throw IllegalArgumentException.
        registry.addConverter(String.class, TenantId.class, TenantId::parse);
        // SCIM sends sortOrder as "ascending" or "descending"
        registry.addConverter(String.class, SortOrder.class, value -> SortOrder.valueOf(value.toUpperCase(Locale.ROOT)));
    }
}
