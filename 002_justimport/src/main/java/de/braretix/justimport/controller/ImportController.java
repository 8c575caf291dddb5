/*
 * Exposes a GET endpoint that starts the LDAP user group import for one tenant. The tenant id is
 * bound from the path, the work is delegated to the import service, and its return value is
 * wrapped in ImportedUserGroupsResult as the response body.
 */
package de.braretix.justimport.controller;

import de.braretix.justimport.business.usergroup.UserGroupImportService;
import de.braretix.justimport.domain.model.common.TenantId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/internal/import")
public class ImportController {

  private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);
  private final UserGroupImportService _userGroupImportService;

  public ImportController(final UserGroupImportService userGroupImportService) {
    _userGroupImportService = userGroupImportService;
  }

  @GetMapping(value = "/userGroups/{tenantId}")
  ImportedUserGroupsResult importUserGroups(@PathVariable final TenantId tenantId) {
    LOG.info("LDAP user group import for tenant {} started", tenantId);
    return new ImportedUserGroupsResult(_userGroupImportService.importUserGroups(tenantId));
  }
}
