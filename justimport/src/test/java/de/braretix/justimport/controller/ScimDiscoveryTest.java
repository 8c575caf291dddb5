/*
 * Checks the SCIM discovery endpoints: the service provider configuration, the resource types, the
 * schema list and single schemas. The schemas include a per-tenant extension schema whose
 * attributes come from the field mapping held by the server behind standIn(). Unknown schema and
 * resource type names answer 404.
 */
package de.braretix.justimport.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.common.TenantId;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ScimDiscoveryTest extends IntegrationTest {

    @Test
    void serviceProviderConfig() throws Exception {
        // The response advertises PATCH but not bulk, caps filter results at 1000 and names OAuth
        // bearer tokens as the authentication scheme.
        mvc.perform(scim(get("/api/scim/v2/ServiceProviderConfig"), TenantId.random()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.patch.supported").value(true))
                .andExpect(jsonPath("$.bulk.supported").value(false))
                .andExpect(jsonPath("$.filter.maxResults").value(1000))
                .andExpect(jsonPath("$.authenticationSchemes[0].type").value("oauthbearertoken"));
    }

    @Test
    void schemasAreTheCoreSchemasAndTheTenantsExtensionSchemasFromToro() throws Exception {
        final TenantId tenantId = TenantId.random();
        // Stores the tenant's extension fields costCenter and building, both under the EXTENSION
        // URN, on the server behind standIn(). The response is discarded, so a failed PUT shows up
        // only in the checks below.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + standIn().port()
                        + "/internal/profile/scim/fieldmapping/extension-attributes?tenantId=" + tenantId))
                .PUT(HttpRequest.BodyPublishers.ofString("{\"availableScimFields\":[],\"extensionScimFields\":[\""
                        + EXTENSION + ":costCenter\",\"" + EXTENSION + ":building\"]}"))
                .build(), HttpResponse.BodyHandlers.discarding());

        // Three schemas are listed: the two core ones plus one for EXTENSION, since both fields
        // share that URN.
        mvc.perform(scim(get("/api/scim/v2/Schemas"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalResults").value(3))
                .andExpect(jsonPath("$.Resources[*].id").value(containsInAnyOrder(
                        "urn:ietf:params:scim:schemas:core:2.0:User", "urn:ietf:params:scim:schemas:core:2.0:Group",
                        EXTENSION)));
        // The extension schema's attributes are the field names that follow the URN and its colon.
        mvc.perform(scim(get("/api/scim/v2/Schemas/" + EXTENSION), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("AcmeUser"))
                .andExpect(jsonPath("$.attributes[*].name").value(containsInAnyOrder("costCenter", "building")))
                .andExpect(jsonPath("$.meta.resourceType").value("Schema"));
        // The short name Group resolves to the full core Group URN.
        mvc.perform(scim(get("/api/scim/v2/Schemas/Group"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value("urn:ietf:params:scim:schemas:core:2.0:Group"));
        mvc.perform(scim(get("/api/scim/v2/Schemas/Unknown"), tenantId)).andExpect(status().isNotFound());
        // A filter on the schema list is refused with 403 rather than evaluated.
        mvc.perform(scim(get("/api/scim/v2/Schemas").param("filter", "id eq \"x\""), tenantId))
                .andExpect(status().isForbidden());
    }

    @Test
    void resourceTypesAreUserAndGroupWithLocationsUnderTheDomainPrefix() throws Exception {
        final TenantId tenantId = TenantId.random();
        mvc.perform(scim(get("/api/scim/v2/ResourceTypes"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalResults").value(2))
                .andExpect(jsonPath("$.Resources[*].endpoint").value(
                        containsInAnyOrder("/api/scim/v2/Users", "/api/scim/v2/Groups")))
                .andExpect(jsonPath("$.Resources[*].meta.location").value(containsInAnyOrder(
                        "http://localhost:8080/api/scim/v2/ResourceTypes/User",
                        "http://localhost:8080/api/scim/v2/ResourceTypes/Group")));
        mvc.perform(scim(get("/api/scim/v2/ResourceTypes/Group"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.schema").value("urn:ietf:params:scim:schemas:core:2.0:Group"));
        // A resource type name other than User or Group answers 404.
        mvc.perform(scim(get("/api/scim/v2/ResourceTypes/Printer"), tenantId)).andExpect(status().isNotFound());
    }
}
