/*
 * Version 1 SMTP message builder. It parses a check reporter's JSON configuration into a sender
 * and a recipients string, and sets them as the From and TO headers of a mail message. Missing or
 * empty values raise a MessagingException.
 */
package com.daltetra.fm.server.alerts.messagebuilders;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.MessagingChannelType;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * This message builder enrich a {@link Message} object with a sender and a list of recipients.
 */

public class SMTPV1MessageBuilder extends SMTPMessageBuilder {

    @Override
    public Class<?> getConfigurationClass() {
        return Configuration.class;
    }

    @Override
    public MessagingChannelType getMessagingChannelType() {
        return MessagingChannelType.SMTP;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public Message enrichMessage(Message message, String checkReporterConfiguration) throws MessagingException {
        final Configuration configuration = JSON.parse(checkReporterConfiguration, Configuration.class);
        // The sender is checked and set before the recipients are checked, so a missing recipients
        // value throws after From has already been set on the passed message.
        if (StringUtils.isEmpty(configuration.sender)) {
            throw new MessagingException("The sender for the notification email should not be null");
        }
        final InternetAddress sender = new InternetAddress(configuration.sender);
        message.setFrom(sender);
        if (StringUtils.isEmpty(configuration.recipients)) {
            throw new MessagingException("The recipients for the notification email should not be null");
        }
        // InternetAddress.parse splits a comma-separated list, so two comma-separated addresses
        // become two TO recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(configuration.recipients));
        return message;
    }

    private static class Configuration {
        @Nullable
        private String sender;
        @Nullable
        private String recipients;
    }
}
