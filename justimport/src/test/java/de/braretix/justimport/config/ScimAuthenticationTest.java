/*
 * Sends MockMvc requests to check which paths need a bearer token. A SCIM call passes only with an
 * unexpired token that is built for this service's key pair and carries a tenantId claim. The
 * internal monitoring and health paths answer without any header.
 */
package de.braretix.justimport.config;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The filter chain of the application: SCIM needs a bearer token of this service's keys that names a tenant. */
class ScimAuthenticationTest extends IntegrationTest {

    private static final String SCIM_ENABLED = "/api/scim/v2/scimEnabled";

    @Test
    void scimCallWithTokenOfTenantReachesController() throws Exception {
        final TenantId tenantId = TenantId.random();
        // A request built through scim(..., tenantId) reaches the controller, which the empty user
        // list (totalResults 0) shows.
        mvc.perform(scim(get("/api/scim/v2/Users"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalResults").value(0));
        mvc.perform(scim(get(SCIM_ENABLED), tenantId)).andExpect(status().isOk()).andExpect(content().string("true"));
    }

    @Test
    void scimCallsWithoutValidTokenAreUnauthorized() throws Exception {
        // A request with no Authorization header at all gives 401.
        mvc.perform(get(SCIM_ENABLED)).andExpect(status().isUnauthorized());

        // A freshly generated 2048-bit RSA public key; a token built with it is refused even
        // though it names a tenant.
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        final byte[] otherPublicKey = keyPairGenerator.generateKeyPair().getPublic().getEncoded();
        final JwtGenerator otherKeys = JwtGenerators.createEncryptedJwtGenerator(
                new PublicKeyCache(Optional::empty, () -> Optional.of(otherPublicKey)));
        final String tenant = TenantId.random().getId().toString();
        mvc.perform(get(SCIM_ENABLED).header("Authorization",
                "Bearer " + otherKeys.generate(Map.of("tenantId", tenant), Duration.ofHours(1))))
                .andExpect(status().isUnauthorized());

        // The same generator built on the public half of KEYS, so the next two tokens differ from
        // a passing one only in lifetime or claims.
        final JwtGenerator ownKeys = JwtGenerators.createEncryptedJwtGenerator(
                new PublicKeyCache(Optional::empty, () -> Optional.of(KEYS.getPublic().getEncoded())));
        // Duration.ofSeconds(-1) produces a token that has already expired.
        mvc.perform(get(SCIM_ENABLED).header("Authorization",
                "Bearer " + ownKeys.generate(Map.of("tenantId", tenant), Duration.ofSeconds(-1))))
                .andExpect(status().isUnauthorized());
        // The key and lifetime are valid, but the token has no tenantId claim, so it still gives
        // 401.
        mvc.perform(get(SCIM_ENABLED).header("Authorization",
                "Bearer " + ownKeys.generate(Map.of("role", "admin"), Duration.ofHours(1))))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void internalApiNeedsNoToken() throws Exception {
        // The reset runs first so the scim health component reads UP whatever earlier tests left
        // behind; neither call sends a token.
        mvc.perform(post("/internal/monitoring/scim/reset")).andExpect(status().isOk());
        mvc.perform(get("/internal/health"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.components.scim.status").value("UP"))
                .andExpect(jsonPath("$.components.ldap.status").value("UP"))
                .andExpect(jsonPath("$.components.profileExternalIdKafkaConsumer.status").value("UP"));
    }
}
