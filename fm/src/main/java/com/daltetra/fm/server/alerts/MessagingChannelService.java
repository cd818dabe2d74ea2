/*
 * Keeps a fixed registry of NotificationSender implementations keyed by messaging channel type and
 * configuration version, built once in the constructor. Callers look up the sender for a channel's
 * exact type and version pair, and the sender then handles that channel's configuration.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.MessagingChannelType;
import com.daltetra.fm.server.alerts.senders.NotificationSender;
import com.daltetra.fm.server.alerts.senders.SMTPV1Sender;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessagingChannelService {
    /**
     * As a record, its equality comes from both components, so a freshly built key finds the
     * registered sender.
     */
    record SenderKey(MessagingChannelType messagingChannelType, int configurationVersion) {
    }

    /**
     * The different implementations of the configurable messaging channels
     */
    Map<SenderKey, NotificationSender> senderMap;

    @Autowired
    public MessagingChannelService(CheckReporterService checkReporterService, CloudCryptoService cloudCryptoService) {
        // Add here a new instance of the messaging channels when added
        senderMap = buildMapKeyedByMessagingChannelType(Set.of(
                new SMTPV1Sender(checkReporterService, cloudCryptoService)));
    }

    /**
     * Map.get returns null when no sender is registered for that exact type and version.
     */
    public NotificationSender getNotificationSender(MessagingChannelType messagingChannelType, int configurationVersion) {
        return senderMap.get(new SenderKey(messagingChannelType, configurationVersion));
    }

    private static Map<SenderKey, NotificationSender> buildMapKeyedByMessagingChannelType(Set<NotificationSender> sendersSet) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two senders sharing
        // type and version make construction fail.
        return sendersSet.stream().collect(Collectors.toMap(sender -> new SenderKey(sender.getMessagingChannelType(), sender.getVersion()), Function.identity()));
    }


}
