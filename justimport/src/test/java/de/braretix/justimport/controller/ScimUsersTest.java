/*
 * Runs SCIM user requests through MockMvc and checks each result in the response, in the profile
 * and scim_user_resource tables, and in the profile list that the server behind standIn() returns
 * for the tenant. createUser and user from the shared test base build users from a name and a cost
 * center, and the email is the name at example.com. The tests cover the full lifecycle, filtering,
 * sorting and paging, and rejected input, including the profile picture checks.
 */
package de.braretix.justimport.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import de.braretix.justimport.IntegrationTest;
import de.braretix.justimport.domain.model.common.TenantId;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScimUsersTest extends IntegrationTest {

    private static String toroProfiles(final TenantId tenantId) throws Exception {
        return standInGet("/internal/profile/scim/users?tenantId=" + tenantId);
    }

    @Test
    void userLifecycleReachesToroAndTheDatabase() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String id = createUser(tenantId, "ann", "CC-1");
        final String users = "/api/scim/v2/Users/";

        // The password reaches the profile list behind standIn(), but the next query shows it is
        // not kept in scim_user_resource.
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$[*].email")).containsExactly("ann@example.com");
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$[*].password")).containsExactly("secret-password");
        // The join on profile_id = p.uuid shows that the SCIM user id is the profile's uuid.
        final Map<String, Object> row = jdbc.queryForMap(
                "SELECT p.email, p.first_name, r.data ->> 'password' AS password FROM profile p"
                        + " JOIN scim_user_resource r ON r.profile_id = p.uuid WHERE p.uuid = ?::uuid", id);
        assertThat(row).containsEntry("email", "ann@example.com").containsEntry("first_name", "ann")
                .containsEntry("password", null);

        mvc.perform(scim(get(users + id), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userName").value("ann@example.com"))
                .andExpect(jsonPath("$.password").doesNotExist())
                .andExpect(jsonPath("$.meta.resourceType").value("User"))
                .andExpect(jsonPath("$.meta.location").value("http://localhost/api/scim/v2/Users/" + id));
        // A request under another tenant cannot see the user.
        mvc.perform(scim(get(users + id), TenantId.random())).andExpect(status().isNotFound());

        // One PATCH carries two replace operations, and both the profile list and the active
        // column show the result.
        mvc.perform(scim(patch(users + id), tenantId).content("{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                        + "\"Operations\":[{\"op\":\"replace\",\"path\":\"active\",\"value\":false},"
                        + "{\"op\":\"replace\",\"path\":\"name.givenName\",\"value\":\"Anna\"}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.active").value(false))
                .andExpect(jsonPath("$.name.givenName").value("Anna"));
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$[*].firstName")).containsExactly("Anna");
        assertThat(jdbc.queryForObject("SELECT active FROM profile WHERE uuid = ?::uuid", Boolean.class, id)).isFalse();

        // PUT replaces the whole user; the bracket path addresses the key named by EXTENSION.
        mvc.perform(scim(put(users + id), tenantId).content(user("anne", "CC-2")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.userName").value("anne@example.com"))
                .andExpect(jsonPath("$['" + EXTENSION + "'].costCenter").value("CC-2"));
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$[*].email")).containsExactly("anne@example.com");
        // #>> walks the JSON data along the path {EXTENSION,costCenter} and returns the value as
        // text.
        assertThat(jdbc.queryForObject("SELECT data #>> '{" + EXTENSION + ",costCenter}' FROM scim_user_resource"
                + " WHERE profile_id = ?::uuid", String.class, id)).isEqualTo("CC-2");

        mvc.perform(scim(delete(users + id), tenantId)).andExpect(status().isNoContent());
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$")).isEmpty();
        mvc.perform(scim(get(users + id), tenantId)).andExpect(status().isNotFound());
        // A second delete of the same user answers 404, not 204.
        mvc.perform(scim(delete(users + id), tenantId)).andExpect(status().isNotFound());
        mvc.perform(scim(get("/api/scim/v2/Users"), tenantId)).andExpect(jsonPath("$.totalResults").value(0));
        // Creating anne again after the delete exercises reuse of the deleted user's name and
        // email.
        createUser(tenantId, "anne", "CC-3");
    }

    @Test
    void listFiltersOnCoreAndExtensionAttributes() throws Exception {
        final TenantId tenantId = TenantId.random();
        createUser(tenantId, "amy", "CC-1");
        createUser(tenantId, "bea", "CC-2");
        createUser(tenantId, "cid", "XX-3");
        final Map<String, List<String>> expected = Map.ofEntries(
                Map.entry("userName eq \"bea@example.com\"", List.of("bea")),
                Map.entry("userName ne \"bea@example.com\"", List.of("amy", "cid")),
                Map.entry("userName co \"ea@\"", List.of("bea")),
                Map.entry("userName sw \"c\"", List.of("cid")),
                Map.entry("name.givenName ew \"y\"", List.of("amy")),
                Map.entry("userName gt \"bea@example.com\"", List.of("cid")),
                Map.entry("userName ge \"bea@example.com\"", List.of("bea", "cid")),
                Map.entry("userName lt \"bea@example.com\"", List.of("amy")),
                Map.entry("userName le \"bea@example.com\"", List.of("amy", "bea")),
                Map.entry(EXTENSION + ":costCenter sw \"CC\"", List.of("amy", "bea")),
                Map.entry(EXTENSION + ":costCenter pr", List.of("amy", "bea", "cid")));
        for (final Map.Entry<String, List<String>> filter : expected.entrySet()) {
            mvc.perform(scim(get("/api/scim/v2/Users").param("filter", filter.getKey()), tenantId))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.totalResults").value(filter.getValue().size()))
                    .andExpect(jsonPath("$.Resources[*].name.givenName").value(
                            containsInAnyOrder(filter.getValue().toArray())));
        }
        // A compound filter joined with and answers 501.
        mvc.perform(scim(get("/api/scim/v2/Users").param("filter", "userName eq \"a\" and active eq true"), tenantId))
                .andExpect(status().isNotImplemented());
    }

    @Test
    void listSortsPagesAndTrimsAttributes() throws Exception {
        final TenantId tenantId = TenantId.random();
        for (final String name : List.of("bob", "ada", "cal")) {
            createUser(tenantId, name, "CC");
        }
        // Descending by userName gives cal, bob, ada, so startIndex 2 with count 1 returns bob.
        // attributes=userName still returns id but drops name.
        mvc.perform(scim(get("/api/scim/v2/Users?sortBy=userName&sortOrder=descending&startIndex=2&count=1"
                        + "&attributes=userName"), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalResults").value(3))
                .andExpect(jsonPath("$.startIndex").value(2))
                .andExpect(jsonPath("$.itemsPerPage").value(1))
                .andExpect(jsonPath("$.Resources[0].userName").value("bob@example.com"))
                .andExpect(jsonPath("$.Resources[0].id").exists())
                .andExpect(jsonPath("$.Resources[0].name").doesNotExist());
        // excludedAttributes=name drops only name; active and userName stay.
        mvc.perform(scim(get("/api/scim/v2/Users?sortBy=name.givenName&sortOrder=ascending&excludedAttributes=name"),
                        tenantId))
                .andExpect(jsonPath("$.Resources[*].userName").value(
                        contains("ada@example.com", "bob@example.com", "cal@example.com")))
                .andExpect(jsonPath("$.Resources[0].name").doesNotExist())
                .andExpect(jsonPath("$.Resources[0].active").value(true));
        // Sending attributes and excludedAttributes together answers 400.
        mvc.perform(scim(get("/api/scim/v2/Users?attributes=userName&excludedAttributes=name"), tenantId))
                .andExpect(status().isBadRequest());
    }

    @Test
    void invalidUsersAreRejected() throws Exception {
        final TenantId tenantId = TenantId.random();
        createUser(tenantId, "eve", "CC");
        final String users = "/api/scim/v2/Users";
        // Both missing attributes, externalId and name.familyName, are reported in that order in
        // one detail message.
        mvc.perform(scim(post(users), tenantId).content("{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],"
                        + "\"userName\":\"x@example.com\",\"name\":{\"givenName\":\"X\"}}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Missing required attributes: externalId, name.familyName"));
        // The output of user() contains secret-password, and replacing it with short gives 400.
        mvc.perform(scim(post(users), tenantId).content(user("pat", "CC").replace("secret-password", "short")))
                .andExpect(status().isBadRequest());
        // The same email with another externalId and the same externalId with another email both
        // answer 409, so either clash on its own is a conflict.
        mvc.perform(scim(post(users), tenantId).content(user("eve", "CC").replace("ext-eve", "ext-other")))
                .andExpect(status().isConflict());
        mvc.perform(scim(post(users), tenantId).content(user("eve", "CC").replace("eve@", "other@")))
                .andExpect(status().isConflict());
        // A malformed id gives 400.
        mvc.perform(scim(get(users + "/no-uuid"), tenantId)).andExpect(status().isBadRequest());
        mvc.perform(scim(put(users + "/00000000-0000-0000-0000-000000000000"), tenantId).content(user("zed", "CC")))
                .andExpect(status().isNotFound());

        // Adds a second extension object after "active":true with a %s slot for base64 picture
        // data, which formatted fills in below.
        final String pictureUser = user("pic", "CC").replace("\"active\":true",
                "\"active\":true,\"urn:ietf:params:scim:schemas:extension:justsocial:1.0:User\":{\"profilePicture\":\"%s\"}");
        // Bytes that are not an image answer 400.
        mvc.perform(scim(post(users), tenantId).content(pictureUser.formatted(base64("plain text, no image".getBytes()))))
                .andExpect(status().isBadRequest());
        final byte[] png = new byte[2048];
        // The buffer is 2048 bytes: the first eight come from the fixed header array and the rest
        // stay zero. That size exceeds the 1024-byte limit named in the expected detail.
        System.arraycopy(new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 0, png, 0, 8);
        mvc.perform(scim(post(users), tenantId).content(pictureUser.formatted(Base64.getEncoder().encodeToString(png))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Profile picture must not be larger than 1024 bytes"));
        // The first 600 bytes of the same buffer stay under 1024 and are accepted, and the stored
        // image URL ends in .png.
        mvc.perform(scim(post(users), tenantId).content(
                        pictureUser.formatted(Base64.getEncoder().encodeToString(Arrays.copyOf(png, 600)))))
                .andExpect(status().isCreated());
        assertThat(JsonPath.<List<String>>read(toroProfiles(tenantId), "$[?(@.email == 'pic@example.com')].imageUrl").getFirst())
                .endsWith(".png");
    }
}
