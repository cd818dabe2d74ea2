/*
 * Picks the mail sender implementation for an integration channel by comparing its type with each
 * sender's CHANNEL_META type. It then casts the channel configuration to that sender's
 * configuration class. A missing configuration or an unmatched type raises
 * IllegalArgumentException.
 */
package com.daltetra.dip.integrations.mail.factory;

import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;

public class MailSenderFactory {

    public static AbstractMailSender createMailSender(final IntegrationChannel channel) {
        if (channel.configuration == null) {
            throw new IllegalArgumentException("Missing channel configuration");
        }

        if (channel.type.equals(AWSMailSender.CHANNEL_META.getType())) {
            // The cast assumes the configuration class matches the type; a different class fails
            // with ClassCastException.
            AWSMailSender.AWSChannelConfiguration awsChannelConfiguration = (AWSMailSender.AWSChannelConfiguration) channel.configuration;
            return new AWSMailSender(awsChannelConfiguration);
        } else if (channel.type.equals(MicrosoftGraphMailSender.CHANNEL_META.getType())) {
            MicrosoftGraphMailSender.MicrosoftGraphChannelConfiguration microsoftGraphChannelConfiguration = (MicrosoftGraphMailSender.MicrosoftGraphChannelConfiguration) channel.configuration;
            return new MicrosoftGraphMailSender(microsoftGraphChannelConfiguration);
        } else if(channel.type.equals(SMTPSender.CHANNEL_META.getType())) {
            SMTPSender.SMTPIntegrationChannelConfiguration smtpChannelConfiguration = (SMTPSender.SMTPIntegrationChannelConfiguration) channel.configuration;
            return new SMTPSender(smtpChannelConfiguration);
        }

        // Reached only when the type matches none of the three senders.
        throw new IllegalArgumentException("Unknown mail channel of type " + channel.type);
    }
}
