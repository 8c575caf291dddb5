/*
 * Unit tests of getMemberChangesFromPatchRequest, which turns a PatchRequest and a group's
 * existing member ids into a ChangedMembers value. The service is built with null collaborators,
 * so these tests pass only while that method uses none of them. Helpers build add, replace and
 * filtered remove operations on members, and ids pairs each UUID with GROUP. As the expectations
 * show, the first set of ChangedMembers holds members to add and the second holds members to
 * remove.
 */
package de.braretix.justimport.business.usergroup;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;

import de.braretix.justimport.business.model.ChangedMembers;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.model.DbUserGroupMemberId;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The member changes that a PATCH of a group's members makes, operation by operation. */
class ScimGroupsServiceTest {

    /**
     * Random per run; every id in the tests belongs to this one group.
     */
    private static final UserGroupId GROUP = UserGroupId.random();
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID C = UUID.randomUUID();

    private final ScimGroupsService _service = new ScimGroupsService(null, null, null, null, null);

    private static ArrayNode values(final UUID... members) {
        final ArrayNode values = JsonNodeFactory.instance.arrayNode();
        Arrays.stream(members).forEach(member -> values.addObject().put("value", member.toString()));
        return values;
    }

    private static PatchOperation add(final UUID... members) throws Exception {
        return PatchOperation.add("members", values(members));
    }

    private static PatchOperation replace(final UUID... members) throws Exception {
        return PatchOperation.create(PatchOpType.REPLACE, Path.fromString("members"), values(members));
    }

    private static PatchOperation remove(final UUID member) throws Exception {
        return PatchOperation.remove("members[value eq \"" + member + "\"]");
    }

    private static Set<DbUserGroupMemberId> ids(final UUID... members) {
        return Arrays.stream(members).map(member -> new DbUserGroupMemberId(member, GROUP)).collect(Collectors.toSet());
    }

    private ChangedMembers changes(final Set<DbUserGroupMemberId> existing, final PatchOperation... operations)
            throws Exception {
        return _service.getMemberChangesFromPatchRequest(new PatchRequest(List.of(operations)), GROUP, existing);
    }

    @Test
    void addTakesOnlyNewMembersAndRemoveTakesFilteredMember() throws Exception {
        // An existing member is not added again: with A present, adding A and B adds only B.
        assertThat(changes(ids(A), add(A, B))).isEqualTo(new ChangedMembers(ids(B), ids()));
        assertThat(changes(ids(A), remove(A))).isEqualTo(new ChangedMembers(ids(), ids(A)));
    }

    @Test
    void laterOperationsOverrideEarlierOnes() throws Exception {
        assertThat(changes(ids(), add(B), remove(B))).isEqualTo(new ChangedMembers(ids(), ids(B)));
        assertThat(changes(ids(), remove(B), add(B))).isEqualTo(new ChangedMembers(ids(B), ids()));
        // Replacing with A after removing A cancels the removal, so nothing changes.
        assertThat(changes(ids(A), remove(A), replace(A))).isEqualTo(new ChangedMembers(ids(), ids()));
    }

    @Test
    void replaceRemovesExistingAndPendingMembersNotNamed() throws Exception {
        // With A and B present and C pending, replacing with B removes A and drops C while B stays
        // untouched; the expected removed set holds A and the pending C.
        assertThat(changes(ids(A, B), add(C), replace(B))).isEqualTo(new ChangedMembers(ids(), ids(A, C)));
        // Replacing with A and C keeps A and adds only C.
        assertThat(changes(ids(A), replace(A, C))).isEqualTo(new ChangedMembers(ids(C), ids()));
    }

    @Test
    void operationsOnOtherAttributesAndRemoveWithoutFilterChangeNoMember() throws Exception {
        // A replace of displayName and a remove of members without a filter both leave both member
        // sets empty.
        assertThat(changes(ids(A), PatchOperation.replace("displayName", "New"), PatchOperation.remove("members")))
                .isEqualTo(new ChangedMembers(ids(), ids()));
    }
}
