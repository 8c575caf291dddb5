package de.braretix.justimport.business.usergroup;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.model.DbUserGroup;
import de.braretix.justimport.persistence.model.ImportMethod;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Sends user groups and their memberships out for indexing. The single-member add and remove
 * methods are the primitives that the default batch methods loop over.
 */
public interface UserGroupImportPublisher {

    /**
     * Publishes the given userGroup data.
     *
     * @param tenantId tenant.
     * @param groupId the ID of the user group referenced by this entry.
     * @param userGroupName the title of the user group.
     */
    boolean publishImportedUserGroup(TenantId tenantId, UserGroupId groupId, String userGroupName, ImportMethod importMethod);

    /**
     * Publishes the given userGroup data.
     *
     * @param userGroup domain model.
     */
    void publishImportedUserGroup(DbUserGroup userGroup);

    /**
     * Triggers the deletion of a user group.
     *
     * @param groupId the ID of the user group to be deleted.
     */
    void publishDeletedUserGroup(UserGroupId groupId);

    /**
     * For a given user group, cleans all index messages for all user group members and publishes new ones.
     *
     * @param userGroupId         the ID of the user group.
     * @param newGroupMembers     the new group members that will be published.
     * @param publishCallback subscribe to publish callbacks.
     */
    void publishAndCleanAllUserGroupMembers(UserGroupId userGroupId, Set<ProfileId> newGroupMembers, Consumer<Boolean> publishCallback);

    /**
     * Publishes one add request per profile, in the collection's iteration order. An empty
     * collection publishes nothing.
     */
    default void publishAddedUserGroupMembers(final UserGroupId userGroupId, final Collection<ProfileId> addedMembers) {
        for (final ProfileId memberId : addedMembers) {
            publishAddedUserGroupMember(userGroupId, memberId);
        }
    }

    /**
     * Adds one profile to several groups, with one request per group. An empty collection
     * publishes nothing.
     */
    default void publishAddedUserGroupMembers(final Collection<UserGroupId> userGroupIds, final ProfileId addedMember) {
        for (final UserGroupId userGroupId : userGroupIds) {
            publishAddedUserGroupMember(userGroupId, addedMember);
        }
    }

    /**
     * Requests to add a profile to the given group. Does nothing if the profile is already in the group.
     * @param userGroupId the group to add to.
     * @param addedMemberId the profile to add.
     */
    void publishAddedUserGroupMember(final UserGroupId userGroupId, final ProfileId addedMemberId);

    /**
     * Publishes one remove request per profile, in the collection's iteration order. An empty
     * collection publishes nothing.
     */
    default void publishRemovedUserGroupMembers(final UserGroupId userGroupId, final Collection<ProfileId> removedMembers) {
        for (final ProfileId memberId : removedMembers) {
            publishRemovedUserGroupMember(userGroupId, memberId);
        }
    }

    /**
     * Removes one profile from several groups, with one request per group. An empty collection
     * publishes nothing.
     */
    default void publishRemovedUserGroupMembers(final Collection<UserGroupId> userGroupIds, final ProfileId removedMember) {
        for (final UserGroupId userGroupId : userGroupIds) {
            publishRemovedUserGroupMember(userGroupId, removedMember);
        }
    }

    /**
     * Requests to remove a profile from the given group. Does nothing if the profile is not in the group.
     * @param userGroupId the group to remove from.
     * @param removedMemberId the profile to remove.
     */
    void publishRemovedUserGroupMember(final UserGroupId userGroupId, final ProfileId removedMemberId);

}
