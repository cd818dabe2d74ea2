/*
 * Creates, reads, updates, deletes and bulk-replaces a tenant's check reporters, keeping the
 * two-sided links to messaging channels and check definitions in step. Public entry points
 * validate input and resolve the tenant. They then either open and commit their own read-write
 * transaction (upsert, delete) or work inside one the caller supplies and never commit it
 * (bulkUpsert). Writes go through private helpers that share that transaction's entity manager,
 * and results come back as DTOs. On every create or update the configuration is sanitized by the
 * message builder for the reporter's channel type.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.CheckDefinition;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.model.db.MessagingChannelType;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CheckReporterDTO;
import com.daltetra.fm.model.published.ProtoCheckReporter;
import com.daltetra.fm.server.alerts.messagebuilders.MessageBuilder;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.utils.APIInputValidator;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckReporterCRUDService {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checkReporterCRUDService");

    private static final String MSG_TENANT_ID_MISSING                      = "The tenant ID is missing.";
    private static final String MSG_MESSAGING_CHANNEL_TYPE_EMPTY           = "The messaging channel type in the specified reporter is missing.";
    private static final String MSG_MESSAGING_CHANNEL_EMPTY                = "The messaging channel in the specified reporter is missing.";
    private static final String MSG_MESSAGING_CHANNEL_TYPES_MISMATCH       = "The specified messaging channel type of the chosen messaging channel is not compatible with the check reporter messaging channel type. They should be identical.";
    private static final String MSG_CONFIGURATION_INVALID                  = "The JSON structure of the configuration supplied for the check reporter does not match the messaging channel type.";
    private static final String MSG_CONFIGURATION_NULL                     = "The check reporter configuration is missing.";
    private static final String MSG_CHECK_REPORTER_ID_EMPTY                = "The check reporter ID is missing.";
    private static final String MSG_CHECK_REPORTERS_EMPTY                  = "The supplied list of check reporters is empty.";

    @Autowired private AlertingDBService dbService;
    @Autowired private CheckReporterService checkReporterService;

    /**
     * Builds the entity, gives it an ID prefixed with "cr-", persists it, then adds it to the
     * channel's reporter collection and merges the channel so that both sides of the link agree
     * within the same transaction.
     */
    private CheckReporter create(Tenant tenant, @Nullable MessagingChannel messagingChannel, ProtoCheckReporter protoCheckReporter, DatabaseAccessService.ReadWriteTransaction rwt) {
        CheckReporter checkReporter = buildEntity(tenant, messagingChannel, protoCheckReporter);

        String newId = "cr-" + SecretKeyGenerator.generate(12);
        checkReporter.setId(newId);

        rwt.getThreadEM().persist(checkReporter);
        if (messagingChannel != null) {
            messagingChannel.getCheckReporters().add(checkReporter);
            rwt.getThreadEM().merge(messagingChannel);
        }

        return checkReporter;
    }

    /**
     * Shared by upsert and bulkUpsert, so both paths require a tenant ID, a channel type and a
     * configuration; proto IDs and channel IDs are not checked here.
     */
    private void validateInput(String tenantId, ProtoCheckReporter protoCheckReporter) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotNull(protoCheckReporter.messagingChannelType, MSG_MESSAGING_CHANNEL_TYPE_EMPTY);
        APIInputValidator.checkNotEmpty(protoCheckReporter.configuration, MSG_CONFIGURATION_NULL);
    }

    /**
     * Compares enum identity, so two null types pass and a null against a non-null type is
     * rejected.
     */
    private void validateTypes(MessagingChannelType checkReporterType, MessagingChannelType messagingChannelType) {
        if(checkReporterType != messagingChannelType) {
            APIInputValidator.throwInvalidArgumentException(MSG_MESSAGING_CHANNEL_TYPES_MISMATCH);
        }
    }

    private CheckReporter buildEntity(Tenant tenant, @Nullable MessagingChannel messagingChannel, ProtoCheckReporter protoCheckReporter) {
        CheckReporter checkReporter = new CheckReporter();

        checkReporter.setTenant(tenant);
        checkReporter.setMessagingChannelType(protoCheckReporter.messagingChannelType);
        checkReporter.setMessagingChannel(messagingChannel);
        // Must run after the channel type is set, because the sanitizer and default version are
        // both chosen from the entity's type, not from the proto.
        setSanitizedConfiguration(protoCheckReporter, checkReporter);

        return checkReporter;
    }

    /**
     * Used for both create and update, so every upsert resets the stored configuration version to
     * the default for the type, whatever version was stored before.
     */
    private void setSanitizedConfiguration(ProtoCheckReporter protoCheckReporter, CheckReporter checkReporter) {
        checkReporter.setConfigurationVersion(AlertingUtils.getCheckReporterConfigurationDefaultVersion(checkReporter.getMessagingChannelType()));
        try {
            MessageBuilder messageBuilder = checkReporterService.getMessageBuilder(checkReporter.getMessagingChannelType(), checkReporter.getConfigurationVersion());
            checkReporter.setConfiguration(messageBuilder.sanitizeConfiguration(protoCheckReporter.configuration));
        } catch (JsonSyntaxException e) {
            logger.errorV(e, MSG_CONFIGURATION_INVALID);
            APIInputValidator.throwInvalidArgumentException(MSG_CONFIGURATION_INVALID);
        }
    }

    /**
     * messagingChannelId stays null in the DTO when the reporter has no channel.
     */
    private CheckReporterDTO convertToDTO(CheckReporter checkReporter) {
        CheckReporterDTO checkReporterDTO = new CheckReporterDTO();
        checkReporterDTO.id = checkReporter.getId();
        checkReporterDTO.messagingChannelType = checkReporter.getMessagingChannelType();
        if (checkReporter.getMessagingChannel() != null) {
            checkReporterDTO.messagingChannelId = checkReporter.getMessagingChannel().getId();
        }
        checkReporterDTO.configuration = checkReporter.getConfiguration();
        checkReporterDTO.configurationVersion = checkReporter.getConfigurationVersion();
        return checkReporterDTO;
    }

    /**
     * Returns null rather than failing when no reporter with that ID exists for the tenant.
     */
    public CheckReporterDTO get(String tenantId, String checkReporterId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotBlank(checkReporterId, MSG_CHECK_REPORTER_ID_EMPTY);

        CheckReporter checkReporter = dbService.getSingleCheckReporter(tenantId, checkReporterId);
        if(checkReporter == null) {
            return null;
        }

        return convertToDTO(checkReporter);
    }

    /**
     * Deleting an ID that does not exist is a silent no-op: the transaction is closed without a
     * commit.
     */
    public void delete(String tenantId, String checkReporterId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotBlank(checkReporterId, MSG_CHECK_REPORTER_ID_EMPTY);

        // The tenant is resolved before the transaction opens; the returned entity is not used
        // here.
        dbService.getMandatoryTenant(tenantId);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            CheckReporter checkReporter = dbService.getSingleCheckReporter(tenantId, checkReporterId);
            if(checkReporter == null) {
                return;
            }
            delete(checkReporter, rwt);
            rwt.commit();
        }
    }

    /**
     * Detaches the reporter from its channel and from every check definition that lists it before
     * removing it. This keeps those in-memory collections from still holding a removed entity when
     * the same transaction later merges them. The loop edits each definition's collection, not the
     * reporter's own list, so iterating while removing is allowed.
     */
    private void delete(CheckReporter checkReporter, DatabaseAccessService.ReadWriteTransaction rwt) {
        if(checkReporter.getMessagingChannel() != null) {
            MessagingChannel messagingChannel = checkReporter.getMessagingChannel();
            messagingChannel.getCheckReporters().remove(checkReporter);
            checkReporter.setMessagingChannel(null);
            rwt.getThreadEM().merge(messagingChannel);
        }
        for (CheckDefinition checkDefinition : checkReporter.getCheckDefinitions()) {
            checkDefinition.getCheckReporters().remove(checkReporter);
            rwt.getThreadEM().merge(checkDefinition);
        }
        rwt.getThreadEM().remove(checkReporter);
    }

    /**
     * A null messagingChannelId means "leave the channel link as it is"; a non-null one must not
     * be empty. The DTO is built after commit; if anything throws first, try-with-resources closes
     * the transaction without committing.
     */
    public CheckReporterDTO upsert(String tenantId, ProtoCheckReporter protoCheckReporter) {
        validateInput(tenantId, protoCheckReporter);
        Tenant tenant = dbService.getMandatoryTenant(tenantId);

        // If the proto messaging channel ID is nonNull then it should also be non empty.
        if(protoCheckReporter.messagingChannelId != null) {
            APIInputValidator.checkNotEmpty(protoCheckReporter.messagingChannelId, MSG_MESSAGING_CHANNEL_EMPTY);
        }

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            CheckReporter checkReporter = upsert(tenant, protoCheckReporter, rwt);
            rwt.commit();
            return convertToDTO(checkReporter);
        }
    }

    /**
     * On update the channel type is checked against the stored reporter's type, not the proto's;
     * on create it is checked against the proto's. On update
     * the stored type is kept, and the configuration is sanitized against it.
     */
    private CheckReporter upsert(Tenant tenant, ProtoCheckReporter protoCheckReporter, DatabaseAccessService.ReadWriteTransaction rwt) {
        // A proto whose ID matches no stored reporter for this tenant takes the create path, where
        // a fresh ID is generated, so the proto's ID is not reused.
        CheckReporter checkReporter = dbService.getSingleCheckReporter(tenant.getId(), protoCheckReporter.id);
        MessagingChannel messagingChannel = null;
        if(protoCheckReporter.messagingChannelId!=null) {
            messagingChannel = dbService.getMandatoryMessagingChannel(tenant.getId(), protoCheckReporter.messagingChannelId);
            if(checkReporter != null) {
                // Example: a stored reporter of type A, sent with a proto saying type B and a
                // channel of type A, passes this check and keeps type A.
                validateTypes(checkReporter.getMessagingChannelType(), messagingChannel.getType());
            } else {
                validateTypes(protoCheckReporter.messagingChannelType, messagingChannel.getType());
            }
        }
        if(checkReporter == null) {
            return create(tenant, messagingChannel, protoCheckReporter, rwt);
        } else {
            if(protoCheckReporter.messagingChannelId != null) {
                // If the messaging channel ID is provided the check reporter is connected to that messaging channel. If it is null then
                // leave the connection unchanged.
                updateMessagingChannel(checkReporter, messagingChannel, rwt);
            }
            setSanitizedConfiguration(protoCheckReporter, checkReporter);
            // Merging makes sure the sanitized configuration is written even when the entity came
            // from a lookup outside this persistence context.
            rwt.getThreadEM().merge(checkReporter);
            return checkReporter;
        }
    }

    /**
     * Removes the reporter from the old channel's collection before adding it to the new one. If
     * both are the same channel it is removed and then added back, so the link ends up unchanged.
     */
    private void updateMessagingChannel(CheckReporter checkReporter, @Nullable MessagingChannel newMessagingChannel, DatabaseAccessService.ReadWriteTransaction rwt) {
        MessagingChannel previousMessagingChannel = checkReporter.getMessagingChannel();
        if(previousMessagingChannel != null) {
            previousMessagingChannel.getCheckReporters().remove(checkReporter);
            rwt.getThreadEM().merge(previousMessagingChannel);
        }
        if(newMessagingChannel != null) {
            // The reporter side is set before the new channel's collection, so both merges write a
            // consistent link.
            checkReporter.setMessagingChannel(newMessagingChannel);
            rwt.getThreadEM().merge(checkReporter);
            newMessagingChannel.getCheckReporters().add(checkReporter);
            rwt.getThreadEM().merge(newMessagingChannel);
        }
    }

    // Check reporters of the tenant that are not specified in the bulk operation are deleted.
    public List<CheckReporterDTO> bulkUpsert(String tenantId, List<ProtoCheckReporter> protoCheckReporters, DatabaseAccessService.ReadWriteTransaction rwt) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotNull(protoCheckReporters, MSG_CHECK_REPORTERS_EMPTY);

        Tenant tenant = dbService.getMandatoryTenant(tenantId);
        List<CheckReporter> checkReporters = new ArrayList<>();
        List<CheckReporter> existingCheckReporters = dbService.getAllCheckReporters(tenantId);
        // Proto IDs are collected into a set, so a stored reporter survives if any proto carries
        // its ID.
        Set<String> protoCheckReporterIds = protoCheckReporters.stream().map(protoCheckReporter -> protoCheckReporter.id).collect(Collectors.toSet());

        // Delete any check reporter for which no ProtoCheckReporter was specified
        for(CheckReporter existingCheckReporter : existingCheckReporters) {
            if(!protoCheckReporterIds.contains(existingCheckReporter.getId())) {
                // Deletions happen before any proto is validated, so if a later proto fails
                // validation these deletions are already in the caller's transaction.
                delete(existingCheckReporter, rwt);
            }
        }



        for(ProtoCheckReporter protoCheckReporter : protoCheckReporters) {
            validateInput(tenantId, protoCheckReporter);

            // Each proto is upserted against the same tenant and transaction; the returned list
            // follows the order of the input protos.
            CheckReporter checkReporter = upsert(tenant, protoCheckReporter, rwt);

            checkReporters.add(checkReporter);
        }

        return convertToDTO(checkReporters);
    }

    /**
     * A null or empty input gives an empty, mutable list rather than null.
     */
    private List<CheckReporterDTO> convertToDTO(List<CheckReporter> checkReporters) {
        List<CheckReporterDTO> checkReporterDTOS = new ArrayList<>();
        if (checkReporters == null || checkReporters.isEmpty()) {
            return checkReporterDTOS;
        } else {
            for (CheckReporter checkReporter : checkReporters) {
                checkReporterDTOS.add(convertToDTO(checkReporter));
            }
            return checkReporterDTOS;
        }
    }

    /** Return all the check reporters for the specified tenant ID */
    public List<CheckReporterDTO> list(String tenantId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);

        List<CheckReporter> checkReporters = dbService.getAllCheckReporters(tenantId);

        // Unlike get, this does not open a transaction; the DTOs are converted straight from the
        // entities the DB service returns.
        return checkReporters.stream().map(this::convertToDTO).collect(Collectors.toList());
    }
}
