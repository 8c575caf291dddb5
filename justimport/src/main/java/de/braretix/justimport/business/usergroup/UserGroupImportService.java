package de.braretix.justimport.business.usergroup;

import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.util.ImportResult;

/**
 * Runs the import for one tenant; the returned ImportResult carries the group and member counts.
 */
public interface UserGroupImportService {

    /**
     * Imports user groups and their members from Ldap and publishes the read data to the Kafka indexer.
     */
    ImportResult importUserGroups(TenantId tenantId);
}
