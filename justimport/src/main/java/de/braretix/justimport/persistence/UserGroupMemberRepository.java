/*
 * Reads and deletes group membership rows whose composite id holds a user group UUID and a profile
 * UUID. The Id_ segment in the method names makes Spring Data look inside that embedded id.
 * Default methods unwrap UserGroupId and, for batches, regroup the rows by group.
 */
package de.braretix.justimport.persistence;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.model.DbUserGroupMember;
import de.braretix.justimport.persistence.model.DbUserGroupMemberId;

import jakarta.persistence.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Table
public interface UserGroupMemberRepository extends JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {
    List<DbUserGroupMember> findAllById_UserGroupId(UUID userGroupId);

    default List<DbUserGroupMember> findAllById_UserGroupId(UserGroupId userGroupId) {
        return findAllById_UserGroupId(userGroupId.getId());
    }

    List<DbUserGroupMember> findAllById_UserGroupIdIn(Collection<UUID> userGroupIds);

    /**
     * Fetches the members of all requested groups in one IN query and groups them by a UserGroupId
     * rebuilt from each row. A requested group without members gets no map entry rather than an
     * empty list.
     */
    default Map<UserGroupId, List<DbUserGroupMember>> findAllGroupedByUserGroupId(
            final Collection<UserGroupId> userGroupIds) {
        return findAllById_UserGroupIdIn(
                userGroupIds.stream().map(AbstractId::getId).toList())
                .stream()
                .collect(Collectors.groupingBy(
                        member -> new UserGroupId(member.getId().getUserGroupId())));
    }

    List<DbUserGroupMember> findAllById_ProfileId(UUID profileId);

    /**
     * This derived delete and the one below return the rows they removed.
     */
    @Transactional
    List<DbUserGroupMember> deleteAllById_UserGroupId(UUID userGroupId);

    @Transactional
    List<DbUserGroupMember> deleteAllById_ProfileId(UUID profileId);

    /**
     * Joins profiles to membership rows on the profile UUID and returns the profiles' numeric Long
     * ids, the kind of key ProfileRepository.findByIdIn accepts.
     */
    @Query("""
    SELECT p.id FROM DbProfile p, DbUserGroupMember m
    WHERE p.uuid = m.id.profileId AND m.id.userGroupId = :userGroupId
""")
    List<Long> findAllProfileLongIdsByUserGroupId(@Param("userGroupId") UUID userGroupId);

    default List<Long> findAllProfileLongIdsByUserGroupId(final UserGroupId userGroupId) {
        return findAllProfileLongIdsByUserGroupId(userGroupId.getId());
    }
}
