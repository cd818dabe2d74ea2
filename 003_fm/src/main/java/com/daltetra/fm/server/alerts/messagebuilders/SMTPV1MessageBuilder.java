/*
 * Adds the sender and recipients from a check reporter's SMTP configuration to an outgoing
 * notification message. The reporter configuration is JSON parsed into a small holder. A missing
 * sender or recipient list stops the build with a MessagingException instead of producing a
 * message with no addresses.
 */
package com.daltetra.fm.server.alerts.messagebuilders;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.MessagingChannelType;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SMTPV1MessageBuilder extends SMTPMessageBuilder {
	
	/**
	 * JSON shape of the reporter configuration; both fields may be absent, so both are checked
	 * before use.
	 */
	private static class Configuration {
		private @Nullable String sender;
		private @Nullable String recipients;
	}
	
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
		Configuration configuration = JSON.parse(checkReporterConfiguration, Configuration.class);
		
		// The sender check runs before any header is set, so a failed call leaves the message
		// unchanged.
		if (StringUtils.isEmpty(configuration.sender)) {
			throw new MessagingException("The sender for the notification email should not be null");
		}
		InternetAddress sender;
		sender = new InternetAddress(configuration.sender);
		message.setFrom(sender);
		
		if (StringUtils.isEmpty(configuration.recipients)) {
			throw new MessagingException("The recipients for the notification email should not be null");
		}
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(configuration.recipients));

		return message;
	};
	
	
}
