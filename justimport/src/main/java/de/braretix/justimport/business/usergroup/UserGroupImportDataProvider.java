/*
 * Supplies user group import models to callers as one stream.
 */
package de.braretix.justimport.business.usergroup;

import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;

import java.util.stream.Stream;

public interface UserGroupImportDataProvider {

  Stream<UserGroupImportModel> getImportModels();
}
