/*
 * Exposes internal endpoints that trigger a user-group import for one tenant and republish stored
 * groups together with their members. The import endpoint hands off to the import service and
 * reduces its result to counts. Republishing loads groups from the repository, optionally narrowed
 * by import method, and loads each group's members. It passes them to the publisher, which reports
 * each member's outcome through a callback that the controller tallies per group.
 */
package de.braretix.justimport.controller;

import de.braretix.justimport.business.usergroup.UserGroupImportPublisher;
import de.braretix.justimport.business.usergroup.UserGroupImportService;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.persistence.UserGroupMemberRepository;
import de.braretix.justimport.persistence.UserGroupRepository;
import de.braretix.justimport.persistence.model.DbUserGroup;
import de.braretix.justimport.persistence.model.ImportMethod;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/import")
public class ImportController {
    private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);
    private final UserGroupImportService _userGroupImportService;
    private final UserGroupMemberRepository _userGroupMemberRepository;
    private final UserGroupRepository _userGroupRepository;
    private final UserGroupImportPublisher _userGroupImportPublisher;

    public ImportController(final UserGroupImportService userGroupImportService,
                            final UserGroupMemberRepository userGroupMemberRepository,
                            final UserGroupRepository userGroupRepository,
                            final UserGroupImportPublisher userGroupImportPublisher) {
        _userGroupImportService = userGroupImportService;
        _userGroupMemberRepository = userGroupMemberRepository;
        _userGroupRepository = userGroupRepository;
        _userGroupImportPublisher = userGroupImportPublisher;
    }

    /**
     * The tenant ID is bound from the path, and the response carries only counts, not the
     * individual errors or skip reasons.
     */
    @GetMapping("/userGroups/{tenantId}")
    ImportedUserGroupsResult importUserGroups(@PathVariable final TenantId tenantId) {
        return new ImportedUserGroupsResult(_userGroupImportService.importUserGroups(tenantId));
    }

    /**
     * Returns true only when no group had a failed member; a group whose members all succeeded
     * counts as fine, even if it has zero members.
     */
    @PostMapping("/userGroups/republish")
    boolean republishUserGroups(@RequestParam(required = false) final ImportMethod method) {
        // Without a method parameter every stored group is republished; otherwise only the groups
        // with that import method are.
        List<DbUserGroup> groupsToRepublish = method == null
                ? _userGroupRepository.findAll()
                : _userGroupRepository.findByImportMethod(method);

        int groupsFailed = 0;

        for (DbUserGroup userGroup : groupsToRepublish) {
            Set<ProfileId> groupMembers = loadGroupMembers(userGroup);
            // Each group gets fresh counters. AtomicInteger lets the lambda increment them,
            // because captured locals must be effectively final.
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger failed = new AtomicInteger(0);

            // The callback runs once per reported member outcome and picks the counter by the
            // boolean. For example, three true and one false leave success at 3 and failed at 1,
            // which marks this group as failed.
            _userGroupImportPublisher.publishAndCleanAllUserGroupMembers(
                    userGroup.getGroupId(),
                    groupMembers,
                    ok -> (ok ? success : failed).incrementAndGet()
            );

            if (failed.get() > 0) {
                groupsFailed++;
                LOG.warn("Republished group {}: {} members ok, {} failed", userGroup.getGroupId(), success.get(), failed.get());
            } else {
                LOG.info("Republished group {}: {} members ok", userGroup.getGroupId(), success.get());
            }
        }

        LOG.info("Republish finished: filter={}, groups={}, groupsWithFailures={}",
                method, groupsToRepublish.size(), groupsFailed);
        return groupsFailed == 0;
    }

    /**
     * Member long IDs are converted to profile IDs and collected into a LinkedHashSet, which drops
     * duplicates while keeping the repository's order.
     */
    private Set<ProfileId> loadGroupMembers(final DbUserGroup userGroup) {
        return _userGroupMemberRepository.findAllProfileLongIdsByUserGroupId(userGroup.getGroupId())
                .stream()
                .map(ProfileId::fromLongId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
