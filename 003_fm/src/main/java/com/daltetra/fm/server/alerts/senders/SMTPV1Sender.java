/*
 * Sends alert failure and resolution notifications by email over SMTP. The subject comes from a
 * fixed pattern and the HTML body from a FreeMarker template. SMTP settings come from the
 * messaging channel's stored configuration, whose password is kept encrypted per tenant and
 * decrypted just before the SMTP sender is built. After the message gets its subject and body, the
 * check reporter's SMTP message builder adds the sender and recipients. Sending then runs on the
 * given executor, and a Future is returned.
 */
package com.daltetra.fm.server.alerts.senders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.Utils;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.model.db.MessagingChannelType;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.alerts.CheckReporterService;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.messagebuilders.SMTPMessageBuilder;
import com.daltetra.fm.server.notifications.NotificationService;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Sends alert check error/resolution notifications via SMTP 
 */
public class SMTPV1Sender extends NotificationSender {
	
	private CheckReporterService checkReporterService;
	private CloudCryptoService cloudCryptoService; 
	/**
	 * Loads templates from the application's notifications resource directory and is shared by
	 * every buildBody call.
	 */
	private freemarker.template.Configuration freemarkerConfiguration;
	
	public SMTPV1Sender (CheckReporterService checkReporterService, CloudCryptoService cloudCryptoService) {
		this.checkReporterService = checkReporterService;
		this.cloudCryptoService = cloudCryptoService;
		// A failure here is only logged, so construction still completes.
		try {
			freemarkerConfiguration = new freemarker.template.Configuration(freemarker.template.Configuration.VERSION_2_3_30);
			freemarkerConfiguration.setDirectoryForTemplateLoading(DKUApp.getResourceFile("notifications"));
		} catch (IOException e) {
			logger.error("Error while preparing FreeMarker configuration:", e);
		}
	}
	
	@SuppressWarnings("unused")
	private static class Configuration {
		private boolean useCurrentUserAsSender;
		private String sender;
		private String authorizedDomain;
		private boolean useSSL;
		private boolean useTLS;
		private String login;
		private String password;
		private String host;
		private Integer port;
		private List<SimpleKeyValue> sessionProperties;
	}
	
	/**
	 * Decrypts first so the SMTP sender gets the plaintext password, then copies the connection
	 * fields across.
	 */
	public SMTPSender.SMTPIntegrationChannelConfiguration buildSMTPIntegrationChannelConfiguration(Tenant tenant, String configurationAsString) {
		SMTPSender.SMTPIntegrationChannelConfiguration smtpIntegrationChannelConfiguration = new SMTPSender.SMTPIntegrationChannelConfiguration();
		String decryptedConfiguration = decryptConfiguration(tenant, configurationAsString);
		Configuration configuration = JSON.parse(decryptedConfiguration, Configuration.class);
		smtpIntegrationChannelConfiguration.useSSL = configuration.useSSL;
		smtpIntegrationChannelConfiguration.useTLS = configuration.useTLS;
		smtpIntegrationChannelConfiguration.login = configuration.login;
		smtpIntegrationChannelConfiguration.password = configuration.password;
		smtpIntegrationChannelConfiguration.host = configuration.host;
		smtpIntegrationChannelConfiguration.port = configuration.port;
		// A missing session property list becomes an empty list rather than null.
		smtpIntegrationChannelConfiguration.sessionProperties = configuration.sessionProperties != null ? configuration.sessionProperties : new ArrayList<SimpleKeyValue>();
		
		return smtpIntegrationChannelConfiguration;
	}
	
	@Override
	public Future<InfoMessage.InfoMessages> sendNotification(ExecutorService executorService, MessagingChannel messagingChannel, CheckReporter checkReporter,
			ElementCheck elementCheck, CheckResult checkResult, NotificationService.NotificationStatus notificationType) throws Exception {
		
		// Subject and body are built first, so a template failure aborts the send before any SMTP
		// session is opened.
		String subject = buildSubject(elementCheck, checkResult, notificationType);
		String body = buildBody(elementCheck, checkResult, notificationType);
		SMTPSender sender = new SMTPSender(
				buildSMTPIntegrationChannelConfiguration(messagingChannel.getTenant(), messagingChannel.getConfiguration())
		);
		Session session = sender.newSession();
		Message msg = makeMessage(session, subject, body);
		@SuppressWarnings("unchecked")
		SMTPMessageBuilder smtpMessageBuilder = (SMTPMessageBuilder) checkReporterService.getMessageBuilder(checkReporter.getMessagingChannelType(), checkReporter.getConfigurationVersion());
		// This sets From and To. It throws MessagingException if either is empty in the reporter
		// configuration.
		msg = smtpMessageBuilder.enrichMessage(msg, checkReporter.getConfiguration());
		logger.info("Message ready to be sent");
		
		// The actual SMTP delivery happens asynchronously on executorService; the Future yields
		// the resulting info messages.
		return sender.startSending(FMAuthCtx.newNone(), executorService, session, msg);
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
	public String encryptConfiguration(Tenant tenant, String decryptedConfiguration) {
		Configuration configuration = JSON.parse(decryptedConfiguration, Configuration.class);
		// A null password stays null; any other value is encrypted for the tenant before the
		// configuration is serialized back to JSON.
		configuration.password = configuration.password == null ? null : cloudCryptoService.encrypt(tenant, configuration.password);
		return JSON.json(configuration);
	}

	@Override
	public String decryptConfiguration(Tenant tenant, String encryptedConfiguration) {
		Configuration configuration = JSON.parse(encryptedConfiguration, Configuration.class);
		// This reverses encryptConfiguration so that buildSMTPIntegrationChannelConfiguration gets
		// the plaintext password.
		configuration.password = cloudCryptoService.decrypt(tenant, configuration.password);
		return JSON.json(configuration);
	}
	
	private String buildSubject (ElementCheck elementCheck, CheckResult checkResult, NotificationService.NotificationStatus notificationType) {
		String subjectPattern;
		
		// Only FAILURE and RESOLUTION have a subject; any other status throws an error instead of
		// sending a mail.
		switch (notificationType) {
		case FAILURE:
			subjectPattern = "Daltetra Fleet Manager Alert: %s %s";
			break;
		case RESOLUTION:
			subjectPattern = "Daltetra Fleet Manager Alert Resolution: %s %s";
			break;
		default:
			throw new IncompatibleClassChangeError();
		}
		
		// E.g. "Daltetra Fleet Manager Alert: <check type label> <element name>".
		return String.format(
				subjectPattern,
				elementCheck.getCheckDefinition().getType().getLabel(),
				checkResult.getElementName()
		);
	}
	
	private String buildBody (ElementCheck elementCheck, CheckResult checkResult, NotificationService.NotificationStatus notificationType) {
		// A last status change value of 0 or less counts as absent. Absent timestamps are printed
		// as empty strings, and the duration is empty too if Utils.toPrintedDuration gives
		// nothing.
		Optional<Long> firstDetectionTimestamp = Optional.ofNullable(elementCheck.getFailureFirstDetectedTimestamp());
		Optional<Long> lastStatusChangeTimestamp = Optional.ofNullable(elementCheck.getLastStatusChangeTimestamp() > 0 ? elementCheck.getLastStatusChangeTimestamp() : null);
		Map<String, Object> templateData = new HashMap<>();
		// The keys put in this map are the variable names the template can use.
		templateData.put("notificationType", notificationType.toString());
		templateData.put("checkMessage", checkResult.getMessage());
		templateData.put("checkType", elementCheck.getCheckDefinition().getType().getLabel());
		templateData.put("elementType", elementCheck.getElementType().getLabel());
		templateData.put("elementId", elementCheck.getElementId());
		templateData.put("firstDetectionTimestamp", firstDetectionTimestamp.map(Utils::toPrintedTimestamp).orElse(""));
		templateData.put("lastStatusChangeTimestamp", lastStatusChangeTimestamp.map(Utils::toPrintedTimestamp).orElse(""));
		templateData.put("failureDuration", Utils.toPrintedDuration(lastStatusChangeTimestamp, firstDetectionTimestamp).orElse(""));
		StringWriter writer = new StringWriter();
		
		try {
			// The template is fetched on each call. IO or template errors become a
			// RuntimeException, so the send fails rather than going out with an empty body.
			Template template = freemarkerConfiguration.getTemplate("fm-alerting-notification-email.ftl");
			template.process(templateData, writer);
		} catch (IOException | TemplateException e) {
			logger.error("Failed to process FreeMarker template for email notification", e);
			throw new RuntimeException("Email template processing failed", e);
		}
		
		return writer.toString();
	}

	/**
	 * Sets only the subject and body; sender and recipients are added later by the message
	 * builder.
	 */
	private Message makeMessage(Session session, String subject, String body) throws Exception {
		Message mail = new MimeMessage(session);

		mail.setSubject(subject);
		mail.setContent(makeStandardEmailContent(body));

		return mail;
	}

	private Multipart makeStandardEmailContent(String body) throws MessagingException {
		Multipart multipart = new MimeMultipart();

		MimeBodyPart messageBodyPart = new MimeBodyPart();
		// One UTF-8 HTML part holds the whole rendered template.
		messageBodyPart.setText(body, "utf-8", "html");
		multipart.addBodyPart(messageBodyPart);

		return multipart;
	}
	
	/**
	 * Static, so it is already set when the constructor logs a template configuration error.
	 */
	private static final Logger logger = Logger.getLogger("dku.fm.alerting.sender.smtpv1");
	
}
