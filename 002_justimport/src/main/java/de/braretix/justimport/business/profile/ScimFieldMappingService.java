/*
 * Keeps per-tenant SCIM field mappings and turns stored SCIM user resources into maps of imported
 * attributes, which it publishes through the producer. saveNewFieldMapping stores an incoming
 * mapping only when it is newer than the tenant's latest one. The public importProfileAttributes
 * overloads then either walk every user of the tenant page by page with a given mapping, or look
 * up the tenant's latest stored mapping for a single user. Both end in the private overload, which
 * resolves each mapping key as a SCIM path and publishes the result keyed by profile id, together
 * with the mapping version and tenant id.
 */
package de.braretix.justimport.business.profile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.braretix.justimport.business.model.ScimImportedAttributes;
import de.braretix.justimport.kafka.ScimImportedAttributesProducer;
import de.braretix.justimport.kafka.model.KafkaFieldMapping;
import de.braretix.justimport.persistence.ScimProfileFieldMappingRepository;
import de.braretix.justimport.persistence.ScimUserResourceRepository;
import de.braretix.justimport.persistence.model.DbScimProfileFieldMapping;
import de.braretix.justimport.persistence.model.DbScimUserResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class ScimFieldMappingService {

  private static final Logger LOG = LoggerFactory.getLogger(ScimFieldMappingService.class);

  /**
   * Each repository call in the tenant-wide import loads at most this many users.
   */
  private static final int IMPORT_USER_PAGE_SIZE = 100;

  private final ScimImportedAttributesProducer _userPublisher;
  private final ScimProfileFieldMappingRepository _profileFieldMappingRepository;
  private final ScimUserResourceRepository _scimUserResourceRepository;

  @Autowired
  public ScimFieldMappingService(ScimImportedAttributesProducer importedAttributesProducer,
      ScimProfileFieldMappingRepository profileFieldMappingRepository, ScimUserResourceRepository scimUserResourceRepository) {
    _userPublisher = importedAttributesProducer;
    _profileFieldMappingRepository = profileFieldMappingRepository;
    _scimUserResourceRepository = scimUserResourceRepository;
  }

  public boolean saveNewFieldMapping(KafkaFieldMapping fieldMapping) {
    Optional<DbScimProfileFieldMapping> latestInDb = _profileFieldMappingRepository.findLatestForTenant(fieldMapping.tenantId());
    // A mapping is accepted when the tenant has none yet or its version is strictly greater; with
    // stored version 3, incoming 3 returns false and is not saved, while incoming 4 is saved.
    boolean isLatestVersion = latestInDb.isEmpty() || (fieldMapping.version() > latestInDb.get().getVersion());
    if (isLatestVersion) {
      _profileFieldMappingRepository.saveAndFlush((fieldMapping.toDbEntity()));
    }
    return isLatestVersion;
  }

  public void importProfileAttributes(KafkaFieldMapping fieldMapping) {
    var pageRequest = PageRequest.of(0, IMPORT_USER_PAGE_SIZE);
    Page<DbScimUserResource> userPage = null;

    // The do-while fetches the first page even when the tenant has no users, and stops once the
    // fetched page reports no next page.
    do {
      userPage = _scimUserResourceRepository.allByTenantId(fieldMapping.tenantId(), pageRequest);
      userPage.forEach(user -> importProfileAttributes(user, fieldMapping));
      // next() keeps the size and raises the page index by one, so 100 users per request are read
      // at offsets 0, 100, 200 and so on.
      pageRequest = pageRequest.next();
    } while (userPage.hasNext());
  }

  /**
   * If the tenant has no stored mapping, nothing is imported or published for this user.
   */
  public void importProfileAttributes(DbScimUserResource resource) {
    _profileFieldMappingRepository.findLatestForTenant(resource.getTenantId())
        .ifPresent(mapping -> importProfileAttributes(resource, mapping.toKafkaRecord()));
  }

  private void importProfileAttributes(DbScimUserResource dbResource, KafkaFieldMapping fieldMapping) {

    // Keys are the mapping's target names and values the resolved text; a null value is a
    // deliberate entry meaning the attribute is absent or to be removed, which HashMap permits.
    Map<String, String> importedAttributes = new HashMap<>();
    fieldMapping.mapping().entries().forEach(entry -> {
      try {
        Path path = Path.fromString(entry.getKey());
        JsonNode value = dbResource.getUserResource().asUserResource().asGenericScimResource().getValue(path);
        if (value instanceof TextNode) {
          String textValue = value.textValue();
          // The marker text is published as null, exactly like an attribute that is missing from
          // the resource.
          importedAttributes.put(entry.getValue(),
              "JUST_SOCIAL_DELETE_ATTRIBUTE".equals(textValue) ? null : textValue);
        } else if (value != null && !(value instanceof NullNode)) {
          LOG.warn(
              "No NullNode or TextNode was returned for filter {} on userResource with id {}. Scim Attribute config is probably invalid.",
              entry.getKey(), dbResource.getProfileId());
        } else {
          // A missing attribute or a JSON null puts the target name with a null value.
          importedAttributes.put(entry.getValue(), null);
          LOG.debug("No matching attribute for filter {} on userResource with id {}", entry.getKey(),
              dbResource.getProfileId());
        }

      } catch (ScimException e) {
        // A path that cannot be parsed or resolved skips only this entry; the remaining entries
        // are still processed and the map is still published.
        LOG.error(String.format("Error retrieving string value for path %s.", entry.getKey()), e);
      }
    });
    // Publishing happens even when the map ends up empty.
    _userPublisher.publishImportedAttributes(dbResource.getProfileId(),
        new ScimImportedAttributes(fieldMapping.version(), fieldMapping.tenantId()
            .getId(), importedAttributes));
  }

}
