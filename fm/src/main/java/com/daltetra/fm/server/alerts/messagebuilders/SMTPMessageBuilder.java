/*
 * Base for SMTP builders that enrich a mail message using a reporter's JSON configuration string.
 */
package com.daltetra.fm.server.alerts.messagebuilders;

import javax.mail.Message;
import javax.mail.MessagingException;

public abstract class SMTPMessageBuilder extends MessageBuilder {

    public abstract Message enrichMessage(Message message, String checkReporterConfiguration) throws MessagingException;
}
