/*
 * Publishes user group and membership changes as string records to two Kafka topics. Group records
 * are keyed by the group ID and carry a JSON body, while member records are keyed by
 * "profileId@groupId". Group upserts, group deletions and single member changes all go through
 * send, whose callback only logs failures. A full member refresh instead runs inside a cleaning
 * refill on the member topic and reports each member's delivery outcome to a consumer supplied by
 * the caller.
 */
package de.braretix.justimport.business.usergroup.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import de.braretix.justimport.business.usergroup.UserGroupImportPublisher;
import de.braretix.justimport.domain.model.common.TenantId;
import de.braretix.justimport.domain.model.profile.ProfileId;
import de.braretix.justimport.domain.model.usergroup.UserGroupId;
import de.braretix.justimport.persistence.model.DbUserGroup;
import de.braretix.justimport.persistence.model.ImportMethod;
import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

@Service
public class UserGroupImportKafkaProducer implements UserGroupImportPublisher {

    protected static final JsonMapper JSON_MAPPER = new JsonMapper();

    @VisibleForTesting
    static final String GROUP_TOPIC = "just.people.import.userGroup";
    @VisibleForTesting
    static final String MEMBER_TOPIC = "just.people.import.userGroupMembers";

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupImportKafkaProducer.class);
    private final KafkaCleaningProducer<String, String> _kafkaProducer;

    public UserGroupImportKafkaProducer(final KafkaCleaningProducer<String, String> producer) {
        this._kafkaProducer = producer;
    }

    /**
     * Send callback for the fire-and-forget paths: a failure is only logged and is never reported
     * back to the caller.
     */
    private void logErrorCallback(final RecordMetadata metadata, @Nullable final Exception exception) {
        if (exception != null) {
            LOG.error("Could not publish group data to topic " + metadata.topic(), exception);
        }
    }

    @Override
    public boolean publishImportedUserGroup(final TenantId tenantId, final UserGroupId userGroupId, final String userGroupName,
            final ImportMethod importMethod) {
        // Returns true once the record is handed to send, which does not wait for delivery, so a
        // later broker failure is only logged. False means only that the JSON could not be built,
        // and in that case nothing is sent.
        final Optional<String> json = groupToJsonString(tenantId, userGroupName, importMethod);

        if (json.isEmpty()) {
            LOG.error("Failed to generate json for user group {}", userGroupName);
            return false;
        }
        final ProducerRecord<String, String> record = Records.addGroupRecord(userGroupId, json.get());
        send(record);
        return true;
    }

    @Override
    public void publishImportedUserGroup(final DbUserGroup userGroup) {
        // A missing import method is published as UNKNOWN. If the JSON cannot be built, the group
        // is logged by its ID and nothing is sent.
        final Optional<String> json = groupToJsonString(userGroup);

        if (json.isEmpty()) {
            LOG.error("Failed to generate json for group {}", userGroup.getGroupId());
            return;
        }
        final ProducerRecord<String, String> record = Records.addGroupRecord(userGroup.getGroupId(), json.get());
        send(record);

    }

    @Override
    public void publishDeletedUserGroup(final UserGroupId groupId) {
        // A null value under the group's key marks the group as deleted, which is the tombstone
        // form Kafka uses for a key.
        final ProducerRecord<String, String> record = Records.removeGroupRecord(groupId);
        send(record);
    }

    @Override
    public void publishAndCleanAllUserGroupMembers(final UserGroupId userGroupId, final Set<ProfileId> members,
            final Consumer<Boolean> publishResult) {
        // Try-with-resources closes the refill state even when a member send or finishRefill
        // throws.
        try (final KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(MEMBER_TOPIC)) {
            // Each member send reports its own outcome to publishResult from its send callback, so
            // the consumer is called once per member.
            members.forEach(member -> publishImportedUserGroupMember(userGroupId, member, publishResult));

            // The predicate picks the member keys that belong to this group: with group "g7", key
            // "p1@g7" matches and "p1@g8" does not. The '@' prefix keeps a longer group ID such as
            // "xg7" from matching.
            state.finishRefill(key -> key.endsWith("@" + userGroupId.asString()));
        }
    }

    @Override
    public void publishAddedUserGroupMember(final UserGroupId userGroupId, final ProfileId addedMemberId) {
        final ProducerRecord<String, String> record = Records.addMember(userGroupId, addedMemberId);
        send(record);
    }

    @Override
    public void publishRemovedUserGroupMember(final UserGroupId userGroupId, final ProfileId removedMemberId) {
        // Removal uses the same key as the add, with a null value, so it targets the record for
        // the same profile and group pair.
        final ProducerRecord<String, String> record = Records.removeMember(userGroupId, removedMemberId);
        send(record);
    }

    private void publishImportedUserGroupMember(final UserGroupId userGroupId, final ProfileId member,
            final Consumer<Boolean> publishResult) {
        final ProducerRecord<String, String> record = Records.addMember(userGroupId, member);
        _kafkaProducer.send(record, (metadata, exception) -> {
            if (exception != null) {
                LOG.error("Could not publish member {} for group {}", member, userGroupId, exception);
            }
            // Passes true on delivery and false on failure; a failure is logged first.
            publishResult.accept(exception == null);
        });
    }

    private void send(final ProducerRecord<String, String> record) {
        _kafkaProducer.send(record, this::logErrorCallback);
    }

    private Optional<String> groupToJsonString(final DbUserGroup userGroup) {
        // A null import method becomes ImportMethod.UNKNOWN, so importMethod.toString() below
        // never receives null.
        return groupToJsonString(new TenantId(userGroup.getTenantId()), userGroup.getName(),
                MoreObjects.firstNonNull(userGroup.getImportMethod(), ImportMethod.UNKNOWN));
    }

    private Optional<String> groupToJsonString(final TenantId tenantId, final String userGroupName,
            final ImportMethod importMethod) {
        try {
            // Builds {"name", "tenantId", "importMethod"}. A serialisation failure is logged and
            // turned into an empty Optional, which both callers treat as a failed publish.
            final ObjectNode groupValue = JSON_MAPPER.createObjectNode();
            groupValue.put("name", userGroupName);
            groupValue.put("tenantId", tenantId.asString());
            groupValue.put("importMethod", importMethod.toString());
            return Optional.of(JSON_MAPPER.writeValueAsString(groupValue));
        } catch (final JacksonException e) {
            LOG.error("Failed to create record for user group", e);
        }
        return Optional.empty();
    }

    /**
     * Builds every record. Member keys are the profile ID, '@', then the group ID, which is the
     * shape the cleaning predicate in publishAndCleanAllUserGroupMembers relies on.
     */
    private static final class Records {
        private static ProducerRecord<String, String> addGroupRecord(final UserGroupId groupId, final String userGroupJsonContent) {
            return new ProducerRecord<>(GROUP_TOPIC, groupId.asString(), userGroupJsonContent);
        }

        private static ProducerRecord<String, String> removeGroupRecord(final UserGroupId groupId) {
            final String key = groupId.asString();
            return new ProducerRecord<>(GROUP_TOPIC, key, null);
        }

        private static ProducerRecord<String, String> addMember(final UserGroupId groupId, final ProfileId profileId) {
            final String key = generateMemberKey(groupId, profileId);
            // A membership carries no data beyond its key, so the value is an empty JSON object;
            // null is used only for removal.
            return new ProducerRecord<>(MEMBER_TOPIC, key, "{}");
        }

        private static ProducerRecord<String, String> removeMember(final UserGroupId groupId, final ProfileId profileId) {
            final String key = generateMemberKey(groupId, profileId);
            return new ProducerRecord<>(MEMBER_TOPIC, key, null);
        }

        private static String generateMemberKey(final UserGroupId groupId, final ProfileId profileId) {
            return profileId.asString() + "@" + groupId.asString();
        }
    }
}
