/*
 * Creates, reads, updates and deletes a tenant's messaging channels. Incoming configurations are
 * sanitized and then encrypted by the NotificationSender registered for the channel's type and
 * configuration version. Reads decrypt them the same way when building DTOs. Single-channel writes
 * run in their own read-write transaction and commit it. bulkUpsert instead works inside the
 * caller's transaction and makes the tenant's stored channels match the supplied list. Channels
 * are always detached from their check reporters before removal.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.MessagingChannelDTO;
import com.daltetra.fm.model.published.ProtoMessagingChannel;
import com.daltetra.fm.server.alerts.senders.NotificationSender;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.utils.APIInputValidator;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Generic service for the management of the messaging channels.
 */
@Service
public class MessagingChannelCRUDService {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.messagingChannelCRUDService");

    private static final String MSG_MESSAGING_CHANNEL_ID_MISSING = "The messaging channel ID is missing.";
    private static final String MSG_MESSAGING_CHANNEL_TYPE_NOT_EXISTING = "The specified messaging channel type does not exist.";
    private static final String MSG_CONFIGURATION_NULL = "The messaging channel configuration is empty.";
    private static final String MSG_CONFIGURATION_INVALID = "The JSON structure of the configuration supplied for a check definition does not match this check type.";
    private static final String MSG_MESSAGING_CHANNELS_EMPTY = "The supplied messaging channels configuration is empty";

    /**
     * Source of tenant lookups, channel queries and read-write transactions.
     */
    @Autowired
    private AlertingDBService dbService;

    /**
     * Resolves the NotificationSender that sanitizes, encrypts and decrypts a channel's
     * configuration for its type and configuration version.
     */
    @Autowired
    private MessagingChannelService messagingChannelService;

    /**
     * Persists a new channel but does not commit; the caller's transaction owns the commit.
     */
    private MessagingChannel create(Tenant tenant, ProtoMessagingChannel protoMessagingChannel, ReadWriteTransaction rwt) {
        MessagingChannel messagingChannel = buildEntity(tenant, protoMessagingChannel);

        // The generated id overwrites the proto id that buildEntity copied, so a new channel never
        // keeps a client-supplied id.
        String newId = "mc-" + SecretKeyGenerator.generate(12);
        messagingChannel.setId(newId);
        rwt.getThreadEM().persist(messagingChannel);
        return messagingChannel;
    }

    /**
     * Rejects a null proto, a null type or an empty configuration before any database access. The
     * id is not checked here, because a new channel gets a generated one.
     */
    private void validateInput(ProtoMessagingChannel protoMessagingChannel) {
        APIInputValidator.checkNotNull(protoMessagingChannel, MSG_MESSAGING_CHANNEL_ID_MISSING);
        APIInputValidator.checkNotNull(protoMessagingChannel.type, MSG_MESSAGING_CHANNEL_TYPE_NOT_EXISTING);
        APIInputValidator.checkNotEmpty(protoMessagingChannel.configuration, MSG_CONFIGURATION_NULL);
    }

    /**
     * Builds an unsaved entity whose configuration is already sanitized and encrypted.
     */
    private MessagingChannel buildEntity(Tenant tenant, ProtoMessagingChannel protoMessagingChannel) {
        MessagingChannel messagingChannel = new MessagingChannel();
        messagingChannel.setId(protoMessagingChannel.id);
        messagingChannel.setTenant(tenant);
        messagingChannel.setType(protoMessagingChannel.type);

        // New channels get the default configuration version of their type
        messagingChannel.setConfigurationVersion(AlertingUtils.getMessagingChannelConfigurationDefaultVersion(protoMessagingChannel.type));

        // This must follow setType and setConfigurationVersion, because the sender used for
        // sanitizing and encrypting is chosen from those two fields.
        setSanitizedEncryptedConfiguration(protoMessagingChannel, messagingChannel, tenant);

        return messagingChannel;
    }

    /**
     * Sanitizes the raw configuration with the sender's rules and then encrypts it with the
     * tenant. Only a JSON syntax error is turned into an invalid-argument error here.
     */
    private void setSanitizedEncryptedConfiguration(ProtoMessagingChannel protoMessagingChannel, MessagingChannel messagingChannel, Tenant tenant) {
        try {
            NotificationSender notificationSender = messagingChannelService.getNotificationSender(messagingChannel.getType(), messagingChannel.getConfigurationVersion());
            String sanitizedMessagingChannelConfiguration = notificationSender.sanitizeConfiguration(protoMessagingChannel.configuration);
            messagingChannel.setConfiguration(notificationSender.encryptConfiguration(tenant, sanitizedMessagingChannelConfiguration));
        } catch (JsonSyntaxException e) {
            logger.errorV(e, MSG_CONFIGURATION_INVALID);
            // The parse failure is logged with its cause before being reported as an invalid
            // argument to the API caller.
            APIInputValidator.throwInvalidArgumentException(MSG_CONFIGURATION_INVALID);
        }
    }

    /**
     * Returns null for a null channel, which is how get reports an unknown id. The configuration
     * is decrypted by the sender matching the stored type and version, not the current default
     * version.
     */
    private MessagingChannelDTO convertToDTO(MessagingChannel messagingChannel) {
        if (messagingChannel == null) {
            return null;
        }

        MessagingChannelDTO messagingChannelDTO = new MessagingChannelDTO();
        messagingChannelDTO.id = messagingChannel.getId();
        messagingChannelDTO.type = messagingChannel.getType();
        messagingChannelDTO.configuration = this.messagingChannelService.getNotificationSender(messagingChannel.getType(), messagingChannel.getConfigurationVersion()).decryptConfiguration(messagingChannel.getTenant(), messagingChannel.getConfiguration());
        messagingChannelDTO.configurationVersion = messagingChannel.getConfigurationVersion();

        return messagingChannelDTO;
    }

    /**
     * Requires a non-blank id and an existing tenant, then looks the channel up within that
     * tenant.
     */
    public MessagingChannelDTO get(String tenantId, String messagingChannelId) {
        APIInputValidator.checkNotBlank(messagingChannelId, MSG_MESSAGING_CHANNEL_ID_MISSING);

        // Tenant check.
        dbService.getMandatoryTenant(tenantId);

        MessagingChannel messagingChannel = dbService.getSingleMessagingChannel(tenantId, messagingChannelId);

        return convertToDTO(messagingChannel);
    }

    /**
     * Deleting an unknown id returns quietly without opening a transaction.
     */
    public void delete(String tenantId, String messagingChannelId) {
        APIInputValidator.checkNotBlank(messagingChannelId, MSG_MESSAGING_CHANNEL_ID_MISSING);

        // Tenant check.
        dbService.getMandatoryTenant(tenantId);

        MessagingChannel messagingChannel = dbService.getSingleMessagingChannel(tenantId, messagingChannelId);

        if (messagingChannel == null) {
            return;
        }
        
        // The transaction is opened by try-with-resources and is committed only if the removal
        // completes.
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            delete(messagingChannel, rwt);
            rwt.commit();
        }
    }

    /**
     * Each linked check reporter has its channel reference cleared and is merged before the
     * channel is removed, so no reporter keeps pointing to a deleted row. The caller commits.
     */
    private void delete(MessagingChannel messagingChannel, ReadWriteTransaction rwt) {
        Set<CheckReporter> reporters = messagingChannel.getCheckReporters();
        if (reporters != null) {
            for (CheckReporter reporter : reporters) {
                reporter.setMessagingChannel(null);
                rwt.getThreadEM().merge(reporter);
            }
        }
        rwt.getThreadEM().remove(messagingChannel);
    }

    /**
     * Validates the input before looking up the tenant, and builds the DTO only after the commit.
     */
    public MessagingChannelDTO upsert(String tenantId, ProtoMessagingChannel protoMessagingChannel) {
        validateInput(protoMessagingChannel);
        Tenant tenant = dbService.getMandatoryTenant(tenantId);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            MessagingChannel messagingChannel = upsert(tenant, protoMessagingChannel, rwt);
            rwt.commit();
            return convertToDTO(messagingChannel);
        }
    }

    /**
     * Looks up by tenant and proto id. If nothing matches, a new channel is created with a fresh
     * id. If a channel matches, only its configuration is replaced, while its stored type and
     * configuration version are kept and choose the sender.
     */
    private MessagingChannel upsert(Tenant tenant, ProtoMessagingChannel protoMessagingChannel, ReadWriteTransaction rwt) {
        MessagingChannel messagingChannel = dbService.getSingleMessagingChannel(tenant.getId(), protoMessagingChannel.id);
        if (messagingChannel == null) {
            return create(tenant, protoMessagingChannel, rwt);
        }
        setSanitizedEncryptedConfiguration(protoMessagingChannel, messagingChannel, tenant);
        rwt.getThreadEM().merge(messagingChannel);
        return messagingChannel;
    }

    /**
     * Runs inside the caller's transaction and never commits. Every entry is validated before
     * anything is deleted or written.
     */
    public List<MessagingChannelDTO> bulkUpsert(String tenantId, List<ProtoMessagingChannel> protoMessagingChannels, ReadWriteTransaction rwt) {
        APIInputValidator.checkNotBlank(tenantId, "The tenant ID is missing.");
        APIInputValidator.checkNotNull(protoMessagingChannels, MSG_MESSAGING_CHANNELS_EMPTY);
        protoMessagingChannels.forEach(this::validateInput);

        Tenant tenant = dbService.getMandatoryTenant(tenantId);

        List<MessagingChannel> messagingChannels = new ArrayList<>();

        List<MessagingChannel> existingMessagingChannels = dbService.getAllMessagingChannels(tenantId);

        // Collecting into a set merges duplicate ids. Example: stored a, b, c and input a, d give
        // b and c deleted, a updated, and d created under a newly generated "mc-" id instead of
        // "d".
        Set<String> protoMessagingChannelIDs = protoMessagingChannels.stream()
                .map(protoMessagingChannel -> protoMessagingChannel.id)
                .collect(Collectors.toSet());

        for (MessagingChannel existingMessagingChannel : existingMessagingChannels) {
            if (!protoMessagingChannelIDs.contains(existingMessagingChannel.getId())) {
                delete(existingMessagingChannel, rwt);
            }
        }

        for (ProtoMessagingChannel protoMessagingChannel : protoMessagingChannels) {
            MessagingChannel messagingChannel = upsert(tenant, protoMessagingChannel, rwt);
            messagingChannels.add(messagingChannel);
        }

        return convertToDTO(messagingChannels);
    }

    /**
     * A null or empty list yields an empty, mutable list.
     */
    private List<MessagingChannelDTO> convertToDTO(List<MessagingChannel> messagingChannels) {
        List<MessagingChannelDTO> messagingChannelsDTO = new ArrayList<>();
        if (messagingChannels == null || messagingChannels.isEmpty()) {
            return messagingChannelsDTO;
        }
        for (MessagingChannel messagingChannel : messagingChannels) {
            messagingChannelsDTO.add(convertToDTO(messagingChannel));
        }
        return messagingChannelsDTO;
    }

    /**
     * Checks only that the tenant id is not blank; unlike get and delete, it does not call
     * getMandatoryTenant.
     */
    public List<MessagingChannelDTO> list(String tenantId) {
        APIInputValidator.checkNotBlank(tenantId, "The tenant ID is missing.");

        List<MessagingChannel> messagingChannels = dbService.getAllMessagingChannels(tenantId);

        return messagingChannels.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }



}
