/*
 * Builds all message builders once, when the service is constructed, and looks them up by
 * messaging channel type and configuration version.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.fm.model.db.MessagingChannelType;
import com.daltetra.fm.server.alerts.messagebuilders.MessageBuilder;
import com.daltetra.fm.server.alerts.messagebuilders.SMTPV1MessageBuilder;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Holds the message builders of the check reporters, keyed by messaging channel type and
 * configuration version.
 */
@Service
public class CheckReporterService {
    /**
     * Record equality covers both components, so the pair works as a map key.
     */
    record BuilderKey(MessagingChannelType messagingChannelType, int configurationVersion) {
    }

    /**
     * The map is built from a fixed set that holds only the SMTP version 1 builder.
     * Collectors.toMap throws IllegalStateException if two builders report the same type and
     * version, so each builder added here needs its own pair.
     */
    Map<BuilderKey, MessageBuilder> builderMap = Set.<MessageBuilder>of(new SMTPV1MessageBuilder()).stream()
            .collect(Collectors.toMap(builder -> new BuilderKey(builder.getMessagingChannelType(), builder.getVersion()), Function.identity()));

    /**
     * Returns null for a type and version pair that has no registered builder.
     */
    public MessageBuilder getMessageBuilder(MessagingChannelType messagingChannelType, int configurationVersion) {
        return builderMap.get(new BuilderKey(messagingChannelType, configurationVersion));
    }
}
