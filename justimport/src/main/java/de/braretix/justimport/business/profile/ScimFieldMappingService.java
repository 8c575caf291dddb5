/*
 * Keeps one versioned mapping per tenant from SCIM attribute paths to target names, and publishes
 * the values those paths yield for stored SCIM user resources. Saving accepts only a version at
 * least as new as the tenant's latest, rewriting a row of equal version or adding a new one. The
 * public import methods either page through all of a tenant's resources with a given mapping or
 * take one resource with the tenant's latest mapping; both end in the private import, which
 * collects string or null values and hands them to the producer with the mapping's version and
 * tenant id.
 */
package de.braretix.justimport.business.profile;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.braretix.justimport.business.model.ScimImportedAttributes;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.kafka.ScimImportedAttributesProducer;
import de.braretix.justimport.kafka.model.KafkaFieldMapping;
import de.braretix.justimport.persistence.ScimProfileFieldMappingRepository;
import de.braretix.justimport.persistence.ScimUserResourceRepository;
import de.braretix.justimport.persistence.model.DbScimProfileFieldMapping;
import de.braretix.justimport.persistence.model.DbScimUserResource;
import de.braretix.justimport.util.Constants.Scim;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

@Service
public class ScimFieldMappingService
{
    private static final Logger LOG = LoggerFactory.getLogger(ScimFieldMappingService.class);

    /**
     * Resources loaded per query when a whole tenant is reimported, so at most this many are held
     * per page.
     */
    private static final int IMPORT_USER_PAGE_SIZE = 100;

    private final ScimImportedAttributesProducer _userPublisher;

    private final ScimProfileFieldMappingRepository _profileFieldMappingRepository;

    private final ScimUserResourceRepository _scimUserResourceRepository;

    @Autowired
    public ScimFieldMappingService(
            final ScimImportedAttributesProducer importedAttributesProducer,
            final ScimProfileFieldMappingRepository profileFieldMappingRepository,
            final ScimUserResourceRepository scimUserResourceRepository)
    {
        _userPublisher = importedAttributesProducer;
        _profileFieldMappingRepository = profileFieldMappingRepository;
        _scimUserResourceRepository = scimUserResourceRepository;
    }

    @Transactional
    public boolean saveNewFieldMapping(final KafkaFieldMapping fieldMapping)
    {
        TenantId tenantId = fieldMapping.tenantId();
        Optional<DbScimProfileFieldMapping> latestInDb = _profileFieldMappingRepository.findLatestForTenant(tenantId);
        // An equal version counts as latest, so a resent mapping can overwrite its own row.
        // Example: with stored latest 3, incoming 2 returns false and writes nothing, 3 rewrites
        // the version-3 row, and 4 saves a new row.
        boolean isLatestVersion = latestInDb.isEmpty() || fieldMapping.version() >= latestInDb.get().getVersion();
        if (!isLatestVersion)
        {
            return false;
        }

        // Looking up the exact version keeps one row per tenant and version: a match gets its
        // content, creation time and creator replaced, otherwise the converted entity is inserted.
        _profileFieldMappingRepository.findByTenantAndVersion(tenantId, fieldMapping.version()).
                ifPresentOrElse(
                        existing -> existing.replaceContent(fieldMapping.mapping(), fieldMapping.createdAt(), fieldMapping.createdBy().getLongId()),
                        () -> _profileFieldMappingRepository.save(fieldMapping.toDbEntity()));

        return true;
    }

    /**
     * The mapping passed in is applied as given, even if it is not the one stored as latest, and
     * this method opens no transaction of its own.
     */
    public void importProfileAttributes(final KafkaFieldMapping fieldMapping)
    {
        Pageable pageable = PageRequest.of(0, IMPORT_USER_PAGE_SIZE);
        Page<DbScimUserResource> currentPage;
        do
        {
            currentPage = _scimUserResourceRepository.allByTenantId(fieldMapping.tenantId(), pageable);
            currentPage.forEach(resource -> importProfileAttributes(resource, fieldMapping));
            // The page index moves on after each batch and the loop ends once the batch just
            // handled reports no next page, so a tenant without resources costs a single query.
            pageable = pageable.next();
        }
        while (currentPage.hasNext());
    }

    /**
     * Only the tenant's latest stored mapping is applied; a tenant with no stored mapping gets
     * nothing published.
     */
    public void importProfileAttributes(final DbScimUserResource resource)
    {
        _profileFieldMappingRepository.findLatestForTenant(resource.getTenantId())
                .ifPresent(mapping -> importProfileAttributes(resource, mapping.toKafkaRecord()));
    }

    private void importProfileAttributes(
        final DbScimUserResource dbResource,
        final KafkaFieldMapping fieldMapping)
    {
        // Keyed by the mapping's target names; a null value marks an attribute that is missing,
        // explicitly null or carries the delete marker.
        Map<String, String> importedAttributes = new HashMap<>();
        fieldMapping
            .mapping()
            .entries()
            .forEach(entry -> {
                try
                {
                    // A key that is not a valid SCIM path, or a failing lookup, throws
                    // ScimException; the catch below only logs it, so that one entry is skipped
                    // and the remaining entries still run.
                    Path path = Path.fromString(entry.getKey());
                    JsonNode value = dbResource.getUserResource().asUserResource().asGenericScimResource().getValue(path);

                    if (value instanceof final TextNode stringNode)
                    {
                        // The delete marker text is published as null, the same as a missing
                        // attribute.
                        String textValue = stringNode.textValue();
                        importedAttributes.put(
                            entry.getValue(),
                            Scim.DELETE_ATTRIBUTE_VALUE_MARKER.equals(textValue) ? null : textValue
                        );
                    }
                    else if (value == null || value instanceof NullNode)
                    {
                        importedAttributes.put(entry.getValue(), null);
                        LOG.debug(
                            "No matching attribute for filter {} on userResource with id {}",
                            entry.getKey(),
                            dbResource.getProfileId()
                        );
                    }
                    else
                    {
                        // Any other node kind, such as a number, boolean, object or array, adds no
                        // entry, so the target name is absent from the map rather than null.
                        LOG.warn(
                            "No null or string node was returned for filter {} on userResource with id {}. Scim Attribute config is probably invalid.",
                            entry.getKey(),
                            dbResource.getProfileId()
                        );
                    }
                }
                catch (ScimException e)
                {
                    LOG.error(String.format("Error retrieving string value for path %s.", entry.getKey()), e);
                }
            });

        // Publishing happens even when every entry was skipped, in which case an empty map goes
        // out under the profile id.
        _userPublisher.publishImportedAttributes(
            dbResource.getProfileId(),
            new ScimImportedAttributes(
                fieldMapping.version(),
                fieldMapping.tenantId().getId(),
                importedAttributes
            )
        );
    }
}
