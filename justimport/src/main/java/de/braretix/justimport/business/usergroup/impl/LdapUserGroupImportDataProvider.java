/*
 * Builds user-group import models from LDAP groups, each with an external id, a display name and
 * the external ids of its member profiles. Depending on configuration, getImportModels reads
 * either all groups or a filtered query. It then turns each group into a model lazily through
 * resolveImportModel and resolveMembers. Groups whose external id cannot be read, or whose member
 * lookup fails on a name, are logged and left out of the stream.
 */
package de.braretix.justimport.business.usergroup.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.braretix.justimport.business.usergroup.UserGroupImportDataProvider;
import de.braretix.justimport.domain.model.common.ExternalIdField;
import de.braretix.justimport.domain.model.externalid.ExternalId;
import de.braretix.justimport.domain.model.usergroup.UserGroupImportModel;
import de.braretix.justimport.domain.profile.ldap.LdapProfile;
import de.braretix.justimport.domain.profile.ldap.LdapProfileRepository;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroup;
import de.braretix.justimport.domain.usergroup.ldap.LdapUserGroupRepository;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class LdapUserGroupImportDataProvider implements UserGroupImportDataProvider {
  private static final Logger LOG = LoggerFactory.getLogger(LdapUserGroupImportDataProvider.class);

  private final LdapUserGroupRepository _userGroupRepository;
  private final LdapProfileRepository _profileRepository;

  @CheckForNull
  private final String _filter;
  private final String _externalIdAttribute;
  @CheckForNull
  private final String _searchBaseDn;
  /**
   * Built once from the configured attribute name and GUID flag, and returns an empty Optional for
   * a group without a usable external id.
   */
  private final Function<LdapUserGroup, Optional<String>> _externalIdSupplier;

  @Autowired
  LdapUserGroupImportDataProvider(LdapUserGroupRepository userGroupRepository,
      LdapProfileRepository profileRepository,
      @Nullable @Value("${just.import.usergroup.ldap.filter}") String filter,
      @Value("${just.import.usergroup.externalId}") String externalIdAttribute,
      @Nullable @Value("${just.import.usergroup.ldap.searchBaseDn:}") String searchBaseDn,
      @Value("${just.import.usergroup.externalIdIsGUID}") boolean externalIdIsGUID) {
    _userGroupRepository = userGroupRepository;
    _profileRepository = profileRepository;
    _filter = filter;
    _externalIdAttribute = externalIdAttribute;
    _externalIdSupplier = LdapUserGroup
        .externalIdAccessor(new ExternalIdField(externalIdAttribute, externalIdIsGUID));
    _searchBaseDn = searchBaseDn;
  }

  @Override
  public Stream<UserGroupImportModel> getImportModels() {
    // Null and empty settings count the same here, and with neither set, every group in the
    // repository is imported.
    if (Strings.isNullOrEmpty(_filter) && Strings.isNullOrEmpty(_searchBaseDn)) {
      Iterable<LdapUserGroup> findAll = _userGroupRepository.findAll();
      return toImportModelStream(findAll);
    }

    LdapQueryBuilder queryBuilder = LdapQueryBuilder.query();
    // A base DN without a filter is rejected just below. A filter alone produces a query with no
    // base set, for example only "(objectClass=group)" when the base DN is empty.
    if (!Strings.isNullOrEmpty(_searchBaseDn)) {
      queryBuilder.base(_searchBaseDn);
    }
    if (Strings.isNullOrEmpty(_filter)) {
      throw new IllegalArgumentException(
          "You must always use searchBaseDn and filter together! No filter defined.");
    }
    LdapQuery ldapQuery = queryBuilder.filter(_filter);
    Iterable<LdapUserGroup> groups = _userGroupRepository.findAll(ldapQuery);

    return toImportModelStream(groups);
  }

  @Nonnull
  private Stream<UserGroupImportModel> toImportModelStream(Iterable<LdapUserGroup> ldapUserGroups) {
    // The stream is lazy, so a group's member lookup runs only when the caller consumes that
    // element, and groups that resolve to null are dropped.
    return Streams.stream(ldapUserGroups)
            .map(this::resolveImportModel)
            .filter(Objects::nonNull);
  }

  @CheckForNull
  private UserGroupImportModel resolveImportModel(LdapUserGroup ldapGroup) {
    Optional<String> externalId = _externalIdSupplier.apply(ldapGroup);
    // If this lambda returns null after an InvalidNameException, map yields an empty Optional, so
    // the orElseGet branch also runs and logs the missing-external-id warning for that group.
    return externalId.map(it -> {
      try {
        Set<Name> allMembers = _userGroupRepository.getAllMembers(ldapGroup.getDn());
        // The description is the model's name when present, and the group name is used only when
        // the description is null; Guava's firstNonNull throws if both are null.
        return new UserGroupImportModel(it,
            MoreObjects.firstNonNull(ldapGroup.getDescription(), ldapGroup.getName()),
            resolveMembers(allMembers));
      } catch (InvalidNameException e) {
        LOG.error("Group name or base are invalid.", e);
        return null;
      }
    }).orElseGet(() -> {
      LOG.warn("Failed to extract external id of imported ldap group {}. Skipping import.", ldapGroup.getDn());
      return null;
    });
  }

  @Nonnull
  private ImmutableSet<ExternalId> resolveMembers(Set<Name> members) {
    // Member DNs are looked up as profiles with the external-id attribute name, only each
    // profile's external id is kept, and duplicates collapse in the immutable set.
    return _profileRepository
        .findAllById(members, _externalIdAttribute)
        .stream()
        .map(LdapProfile::getExternalId)
        .collect(ImmutableSet.toImmutableSet());
  }
}
