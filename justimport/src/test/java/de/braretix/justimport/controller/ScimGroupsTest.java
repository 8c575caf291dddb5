/*
 * Exercises the SCIM group endpoints end to end. Each change is checked in the response, in the
 * user_group and user_group_member tables, and in the group list that the server behind standIn()
 * returns for the tenant. SCIM member values are profile uuids, while that list names members as
 * PROFILE,<numeric profile id>. Group bodies and PatchOp bodies are built as JSON strings. The
 * delete check pauses the userGroupConsumer listener so that only the delete request itself can
 * remove the group.
 */
package de.braretix.justimport.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.contains;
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

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.MessageListenerContainer;

class ScimGroupsTest extends IntegrationTest {

    private static final String GROUPS = "/api/scim/v2/Groups";

    /**
     * Gives access to the Kafka listener containers so the delete check can pause one of them.
     */
    @Autowired
    private KafkaListenerEndpointRegistry _listeners;

    private static String group(final String name, final String... memberIds) {
        final StringBuilder members = new StringBuilder();
        for (final String id : memberIds) {
            // Adds a comma before every member except the first: group("T", "x", "y") gives
            // [{"value":"x"},{"value":"y"}], and no ids give an empty array.
            members.append(members.isEmpty() ? "" : ",").append("{\"value\":\"").append(id).append("\"}");
        }
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\"],\"displayName\":\"" + name
                + "\",\"members\":[" + members + "]}";
    }

    private static String patchOps(final String operations) {
        return "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[" + operations + "]}";
    }

    /**
     * Fails unless the POST answers 201, and returns the new group's id read from the response
     * body.
     */
    private String createGroup(final TenantId tenantId, final String name, final String... memberIds) throws Exception {
        final String body = mvc.perform(scim(post(GROUPS), tenantId).content(group(name, memberIds)))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    private static String peopleGroups(final TenantId tenantId) throws Exception {
        return standInGet("/scim/groups?tenantId=" + tenantId);
    }

    private List<String> memberRows(final String groupId) {
        // profile_id is cast to text so the rows compare directly with the profile uuids used as
        // SCIM member values.
        return jdbc.queryForList("SELECT profile_id::text FROM user_group_member WHERE user_group_id = ?::uuid",
                String.class, groupId);
    }

    @Test
    void groupLifecycleReachesPeopleAndTheDatabase() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String ann = createUser(tenantId, "ann", "CC");
        final String bob = createUser(tenantId, "bob", "CC");
        final String cid = createUser(tenantId, "cid", "CC");
        // Numeric ids for ann and bob, because the group list from standIn() names members by
        // them; cid is never checked there.
        final Map<String, Long> profileIds = Map.of(
                ann, jdbc.queryForObject("SELECT id FROM profile WHERE uuid = ?::uuid", Long.class, ann),
                bob, jdbc.queryForObject("SELECT id FROM profile WHERE uuid = ?::uuid", Long.class, bob));

        final String id = createGroup(tenantId, "Team", ann, bob);
        // The tenant is new, so $[0] is this group.
        assertThat(JsonPath.<List<String>>read(peopleGroups(tenantId), "$[0].members")).containsExactlyInAnyOrder(
                "PROFILE," + profileIds.get(ann), "PROFILE," + profileIds.get(bob));
        // Name and import method are joined by a space, so a group created over SCIM reads as Team
        // SCIM.
        assertThat(jdbc.queryForObject("SELECT name || ' ' || import_method FROM user_group WHERE id = ?::uuid", String.class, id))
                .isEqualTo("Team SCIM");
        assertThat(memberRows(id)).containsExactlyInAnyOrder(ann, bob);
        mvc.perform(scim(get(GROUPS + "/" + id), tenantId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.members[*].value").value(containsInAnyOrder(ann, bob)))
                .andExpect(jsonPath("$.meta.location").value("http://localhost" + GROUPS + "/" + id));

        // Three operations run in one PATCH: remove ann through a value filter, add cid, and
        // rename the group. In Java the sequence \\\" becomes \" in the JSON and a plain quote in
        // the path, giving members[value eq "<ann>"].
        mvc.perform(scim(patch(GROUPS + "/" + id), tenantId).content(patchOps(
                        "{\"op\":\"remove\",\"path\":\"members[value eq \\\"" + ann + "\\\"]\"},"
                                + "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + cid + "\"}]},"
                                + "{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"Team 2\"}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.displayName").value("Team 2"))
                .andExpect(jsonPath("$.members[*].value").value(containsInAnyOrder(bob, cid)));
        assertThat(memberRows(id)).containsExactlyInAnyOrder(bob, cid);
        assertThat(JsonPath.<String>read(peopleGroups(tenantId), "$[0].name")).isEqualTo("Team 2");

        // This removes by a value list instead of a filter path; contains(cid) then requires cid
        // to be the only member.
        mvc.perform(scim(patch(GROUPS + "/" + id), tenantId).content(patchOps(
                        "{\"op\":\"remove\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"}]}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.members[*].value").value(contains(cid)));
        assertThat(memberRows(id)).containsExactly(cid);

        // replace on members swaps the whole list, which leaves only ann.
        mvc.perform(scim(patch(GROUPS + "/" + id), tenantId).content(patchOps(
                        "{\"op\":\"replace\",\"path\":\"members\",\"value\":[{\"value\":\"" + ann + "\"}]}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.members[*].value").value(contains(ann)));

        // PUT replaces the name and the members together, so bob and cid come back and ann goes.
        mvc.perform(scim(put(GROUPS + "/" + id), tenantId).content(group("Team 3", bob, cid)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.displayName").value("Team 3"));
        assertThat(memberRows(id)).containsExactlyInAnyOrder(bob, cid);
        assertThat(JsonPath.<List<String>>read(peopleGroups(tenantId), "$[0].members")).hasSize(2);

        // the group goes here at once, not only when People's tombstone on just.people.userGroup is consumed
        final MessageListenerContainer tombstones = _listeners.getListenerContainer("userGroupConsumer");
        // pause() takes effect asynchronously, so the test waits up to 30 seconds for the
        // container to report paused before it deletes.
        tombstones.pause();
        await().atMost(Duration.ofSeconds(30)).until(tombstones::isContainerPaused);
        try {
            // With the consumer paused, the empty list, the 404 and the empty member rows can only
            // come from the delete request itself.
            mvc.perform(scim(delete(GROUPS + "/" + id), tenantId)).andExpect(status().isNoContent());
            assertThat(JsonPath.<List<String>>read(peopleGroups(tenantId), "$")).isEmpty();
            mvc.perform(scim(get(GROUPS + "/" + id), tenantId)).andExpect(status().isNotFound());
            assertThat(memberRows(id)).isEmpty();
        } finally {
            // The consumer is resumed in finally so later tests still consume the topic.
            tombstones.resume();
        }
    }

    @Test
    void invalidGroupsAndChangesAreRejected() throws Exception {
        final TenantId tenantId = TenantId.random();
        final String ann = createUser(tenantId, "ann", "CC");
        final String id = createGroup(tenantId, "Team", ann);
        final String unknownProfile = "00000000-0000-0000-0000-000000000001";

        // A member that is not a known profile is rejected with 400.
        mvc.perform(scim(post(GROUPS), tenantId).content(group("Other", unknownProfile))).andExpect(status().isBadRequest());
        // team clashes with the existing Team, so name conflicts ignore case.
        mvc.perform(scim(post(GROUPS), tenantId).content(group("team"))).andExpect(status().isConflict());
        mvc.perform(scim(patch(GROUPS + "/" + id), tenantId).content(patchOps(
                        "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + unknownProfile + "\"}]}")))
                .andExpect(status().isBadRequest());
        mvc.perform(scim(put(GROUPS + "/" + id), tenantId).content(group("Team", unknownProfile)))
                .andExpect(status().isBadRequest());
        // The failed PATCH and PUT left the single member ann in place.
        assertThat(memberRows(id)).containsExactly(ann);
        mvc.perform(scim(get(GROUPS + "/no-uuid"), tenantId)).andExpect(status().isBadRequest());
        // A malformed id gives 400, but a well-formed id that names no group gives 404.
        mvc.perform(scim(get(GROUPS + "/" + unknownProfile), tenantId)).andExpect(status().isNotFound());
        // The same group looked up under another tenant is not found.
        mvc.perform(scim(delete(GROUPS + "/" + id), TenantId.random())).andExpect(status().isNotFound());
    }

    @Test
    void listFiltersOnDisplayNameAndSorts() throws Exception {
        final TenantId tenantId = TenantId.random();
        // Created in non-alphabetical order, so the sorted results below differ from insertion
        // order.
        for (final String name : List.of("Beta", "Alpha", "Gamma")) {
            createGroup(tenantId, name);
        }
        // Each entry maps a filter to the names it should return. eq, ne and sw match regardless
        // of case, and ew "A" matches all three names because each ends in a. gt, ge, lt and le
        // compare names alphabetically against Beta.
        final Map<String, List<String>> expected = Map.ofEntries(
                Map.entry("displayName eq \"alpha\"", List.of("Alpha")),
                Map.entry("displayName ne \"ALPHA\"", List.of("Beta", "Gamma")),
                Map.entry("displayName co \"mm\"", List.of("Gamma")),
                Map.entry("displayName sw \"b\"", List.of("Beta")),
                Map.entry("displayName ew \"A\"", List.of("Alpha", "Beta", "Gamma")),
                Map.entry("displayName gt \"Beta\"", List.of("Gamma")),
                Map.entry("displayName ge \"Beta\"", List.of("Beta", "Gamma")),
                Map.entry("displayName lt \"Beta\"", List.of("Alpha")),
                Map.entry("displayName le \"Beta\"", List.of("Alpha", "Beta")),
                Map.entry("displayName pr", List.of("Alpha", "Beta", "Gamma")));
        for (final Map.Entry<String, List<String>> filter : expected.entrySet()) {
            mvc.perform(scim(get(GROUPS).param("filter", filter.getKey()), tenantId))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.totalResults").value(filter.getValue().size()))
                    .andExpect(jsonPath("$.Resources[*].displayName").value(containsInAnyOrder(filter.getValue().toArray())));
        }
        // A filter on externalId answers 501 Not Implemented.
        mvc.perform(scim(get(GROUPS).param("filter", "externalId eq \"x\""), tenantId))
                .andExpect(status().isNotImplemented());
        // startIndex counts from 1. Descending order is Gamma, Beta, Alpha, so a count of 2 from
        // index 1 gives Gamma and Beta, while totalResults stays at the full 3.
        mvc.perform(scim(get(GROUPS + "?sortBy=displayName&sortOrder=descending&startIndex=1&count=2"
                        + "&excludedAttributes=members"), tenantId))
                .andExpect(jsonPath("$.totalResults").value(3))
                .andExpect(jsonPath("$.itemsPerPage").value(2))
                .andExpect(jsonPath("$.Resources[*].displayName").value(contains("Gamma", "Beta")));
        // startIndex 2 with no count skips Alpha and returns the remaining two.
        mvc.perform(scim(get(GROUPS + "?sortBy=displayName&sortOrder=ascending&startIndex=2"), tenantId))
                .andExpect(jsonPath("$.totalResults").value(3))
                .andExpect(jsonPath("$.Resources[*].displayName").value(contains("Beta", "Gamma")));
    }
}
