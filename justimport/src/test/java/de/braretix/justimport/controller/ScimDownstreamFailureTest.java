/*
 * Stops the server started by standIn() and checks that SCIM writes then fail with 502 in SCIM's
 * error format. The scim health component turns DOWN and stays DOWN until the reset endpoint
 * clears it. A 404 from the restarted server is passed through and leaves health alone.
 */
package de.braretix.justimport.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.common.TenantId;

import org.junit.jupiter.api.Test;

/** Toro and People down or answering 404, and the reset of the scim health. */
class ScimDownstreamFailureTest extends IntegrationTest {

    @Test
    void unreachableServicesGiveBadGatewayAndScimHealthDownUntilReset() throws Exception {
        final TenantId tenantId = TenantId.random();
        // The user is created while the server is up, so a known id exists for the PUT after the
        // restart.
        final String id = createUser(tenantId, "kim", "CC");
        // The reset runs first so that the DOWN state checked below comes from this test.
        mvc.perform(post("/internal/monitoring/scim/reset")).andExpect(status().isOk());
        stopStandIn();
        try {
            // The status in the SCIM error body is the string "502", not a number.
            mvc.perform(scim(post("/api/scim/v2/Users"), tenantId).content(user("lou", "CC")))
                    .andExpect(status().isBadGateway())
                    .andExpect(content().contentType("application/scim+json"))
                    .andExpect(jsonPath("$.status").value("502"));
            mvc.perform(scim(post("/api/scim/v2/Groups"), tenantId)
                            .content("{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"G\"}"))
                    .andExpect(status().isBadGateway());
            mvc.perform(get("/internal/health")).andExpect(jsonPath("$.components.scim.status").value("DOWN"));
            mvc.perform(post("/internal/monitoring/scim/reset")).andExpect(status().isOk());
            // The reset clears DOWN even while the server is still stopped.
            mvc.perform(get("/internal/health")).andExpect(jsonPath("$.components.scim.status").value("UP"));
        } finally {
            // The server is restarted in finally so later tests have it even when an expectation
            // fails.
            standIn();
        }
        // the restarted stand-in has lost the profile: Toro's 404 is passed on and leaves the health UP
        mvc.perform(scim(put("/api/scim/v2/Users/" + id), tenantId).content(user("kim", "CC")))
                .andExpect(status().isNotFound());
        mvc.perform(get("/internal/health")).andExpect(jsonPath("$.components.scim.status").value("UP"));
    }
}
