/*
 * Carries two sets of user group member ids: the added ones and the removed ones.
 */
package de.braretix.justimport.business.model;

import de.braretix.justimport.persistence.model.DbUserGroupMemberId;

import java.util.Set;

public record ChangedMembers(Set<DbUserGroupMemberId> added, Set<DbUserGroupMemberId> removed) {}
