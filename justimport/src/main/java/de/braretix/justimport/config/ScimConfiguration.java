/*
 * Declares the Spring beans that describe the SCIM endpoints: one ResourceTypeDefinition each for
 * the ResourceType, Schema, User and Group endpoints, plus the core user and group SchemaResource.
 * The ResourceType and Schema definitions are built here from the SDK's annotated classes and
 * flagged as not discoverable. The user and group beans return the controllers' static
 * definitions, so a single instance of each serves both the controllers and these beans.
 */
package de.braretix.justimport.config;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.ResourceTypeResource;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;

import de.braretix.justimport.controller.ScimGroupsController;
import de.braretix.justimport.controller.ScimUsersController;

import java.beans.IntrospectionException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The SCIM schemas and resource type definitions that {@link de.braretix.justimport.controller.ScimController}
 * publishes.
 */
@Configuration
public class ScimConfiguration {

    /**
     * SchemaUtils.getSchema introspects the annotated class, which is why the checked
     * IntrospectionException is declared; if it is thrown, the bean cannot be created and context
     * startup fails.
     */
    @Bean
    public ResourceTypeDefinition resourceTypeResourceTypeDefinition() throws IntrospectionException {
        return new ResourceTypeDefinition.Builder("ResourceType", "/ResourceTypes")
                .setCoreSchema(SchemaUtils.getSchema(ResourceTypeResource.class))
                .setDiscoverable(false)
                .build();
    }

    @Bean
    public ResourceTypeDefinition schemaResourceTypeDefinition() throws IntrospectionException {
        return new ResourceTypeDefinition.Builder("Schema", "/Schemas")
                .setCoreSchema(SchemaUtils.getSchema(SchemaResource.class))
                .setDiscoverable(false)
                .build();
    }

    /**
     * Returns the static field instead of building a new definition, so any change to the user or
     * group definition belongs in the controllers.
     */
    @Bean
    public ResourceTypeDefinition userResourceTypeDefinition() {
        return ScimUsersController.USER_RESOURCE_TYPE_DEFINITION;
    }

    @Bean
    public ResourceTypeDefinition groupResourceTypeDefinition() {
        return ScimGroupsController.GROUP_RESOURCE_TYPE_DEFINITION;
    }

    @Bean
    public SchemaResource coreUserSchema() throws IntrospectionException {
        return SchemaUtils.getSchema(UserResource.class);
    }

    @Bean
    public SchemaResource coreGroupSchema() throws IntrospectionException {
        return SchemaUtils.getSchema(GroupResource.class);
    }
}
