/*
 * Sends SMTP alert notifications for element checks. sendNotification renders a subject and an
 * HTML body, decrypts the messaging channel's stored configuration into SMTP connection settings,
 * and builds a MIME message. It then hands the message to the check reporter's SMTP message
 * builder to add sender and recipients, and queues it on the given executor. Channel
 * configurations are stored with the password encrypted per tenant, and encryptConfiguration and
 * decryptConfiguration convert between the two forms. One FreeMarker configuration is created in
 * the constructor and reused for every body rendered.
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

public class SMTPV1Sender extends NotificationSender {

    private static final Logger logger = Logger.getLogger("dku.fm.alerting.sender.smtpv1");

    private CheckReporterService checkReporterService;
    private CloudCryptoService cloudCryptoService;
    /**
     * Loads templates from the application's notifications resource directory, as set up in the
     * constructor.
     */
    private freemarker.template.Configuration freemarkerConfiguration;

    public SMTPV1Sender(CheckReporterService checkReporterService,
                        CloudCryptoService cloudCryptoService) {
        this.checkReporterService = checkReporterService;
        this.cloudCryptoService = cloudCryptoService;
        // An IOException while pointing FreeMarker at the template directory is only logged, so
        // construction still completes.
        try {
            freemarkerConfiguration = new freemarker.template.Configuration(freemarker.template.Configuration.VERSION_2_3_30);
            freemarkerConfiguration.setDirectoryForTemplateLoading(DKUApp.getResourceFile("notifications"));
        } catch (IOException e) {
            logger.error("Error while preparing FreeMarker configuration:", e);
        }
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
    public String encryptConfiguration(Tenant tenant, final String decryptedConfiguration){
        final Configuration configuration = JSON.parse(decryptedConfiguration, Configuration.class);
        // A null password stays null; otherwise it is replaced by its tenant-specific encrypted
        // form, so the returned JSON does not carry the plain password.
        configuration.password = configuration.password == null? null : cloudCryptoService.encrypt(tenant, configuration.password);
        return JSON.json(configuration);
    }

    @Override
    public String decryptConfiguration(Tenant tenant, final String encryptedConfiguration){
        final Configuration configuration = JSON.parse(encryptedConfiguration, Configuration.class);
        // Expects the stored form produced by encryptConfiguration and returns the same JSON with
        // the password decrypted.
        configuration.password = cloudCryptoService.decrypt(tenant, configuration.password);
        return JSON.json(configuration);
    }

    /**
     * Turns a channel's stored, encrypted configuration into the settings SMTPSender connects
     * with. Only connection fields are copied: useCurrentUserAsSender, sender and authorizedDomain
     * are not. The From header is instead set by the check reporter's message builder.
     */
    public SMTPSender.SMTPIntegrationChannelConfiguration buildSMTPIntegrationChannelConfiguration(final Tenant tenant, final String encryptedConfigurationAsJsonString){
        final SMTPSender.SMTPIntegrationChannelConfiguration smtpIntegrationChannelConfiguration = new SMTPSender.SMTPIntegrationChannelConfiguration();
        // The configuration is decrypted to plain JSON and then parsed again, so the password
        // copied below is plain text.
        final String decryptedConfiguration = decryptConfiguration(tenant, encryptedConfigurationAsJsonString);
        final Configuration configuration = JSON.parse(decryptedConfiguration, Configuration.class);
        smtpIntegrationChannelConfiguration.useSSL = configuration.useSSL;
        smtpIntegrationChannelConfiguration.useTLS = configuration.useTLS;
        smtpIntegrationChannelConfiguration.login = configuration.login;
        smtpIntegrationChannelConfiguration.password = configuration.password;
        smtpIntegrationChannelConfiguration.host = configuration.host;
        smtpIntegrationChannelConfiguration.port = configuration.port;
        // A missing sessionProperties list becomes an empty list, so the SMTP settings get a list
        // here rather than null.
        smtpIntegrationChannelConfiguration.sessionProperties = configuration.sessionProperties != null ? configuration.sessionProperties: new ArrayList<>();
        return smtpIntegrationChannelConfiguration;
    }

    @Override
    public Future<InfoMessage.InfoMessages> sendNotification(ExecutorService executorService,
                                                 MessagingChannel messagingChannel,
                                                 CheckReporter checkReporter,
                                                 ElementCheck elementCheck,
                                                 CheckResult checkResult,
                                                 NotificationService.NotificationStatus notificationType) throws Exception {

        // Subject and body are built first, so a template failure throws before any SMTP settings
        // are decrypted or a session is opened.
        final String subject = buildSubject(elementCheck, checkResult, notificationType);
        final String body = buildBody(elementCheck, checkResult, notificationType);
        final SMTPSender sender = new SMTPSender(buildSMTPIntegrationChannelConfiguration(messagingChannel.getTenant(), messagingChannel.getConfiguration()));
        Session session = sender.newSession();
        Message msg = makeMessage(session, subject, body);

        // The builder is chosen by the check reporter's channel type and configuration version,
        // not by this channel. The cast throws ClassCastException if that pair resolves to a
        // builder that is not an SMTPMessageBuilder.
        final SMTPMessageBuilder smtpMessageBuilder = (SMTPMessageBuilder) checkReporterService.getMessageBuilder(checkReporter.getMessagingChannelType(), checkReporter.getConfigurationVersion());
        // enrichMessage sets From and TO from the reporter's configuration and throws
        // MessagingException if either is empty, so nothing is queued in that case.
        msg = smtpMessageBuilder.enrichMessage(msg, checkReporter.getConfiguration());
        logger.info("Message ready to be sent");
        // Sending runs on the executor; the caller gets the Future of the resulting InfoMessages.
        return sender.startSending(executorService, session, msg);
    }

    private String buildSubject(ElementCheck elementCheck,
                                CheckResult checkResult,
                                NotificationService.NotificationStatus notificationType) {
        String subjectPattern;
        // Only FAILURE and RESOLUTION get a subject; any other status throws
        // IncompatibleClassChangeError. For example, FAILURE with type label Disk usage and
        // element name node-1 gives "Daltetra Fleet Manager Alert: Disk usage node-1".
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
        // For example: "Daltetra Fleet Manager Alert Resolution: <check type label> <element
        // name>".
        return String.format(subjectPattern, elementCheck.getCheckDefinition().getType().getLabel(), checkResult.getElementName());
    }

    private String buildBody(ElementCheck elementCheck,
                             CheckResult checkResult,
                             NotificationService.NotificationStatus notificationType) {
        final Optional<Long> firstDetectionTimestamp = Optional.ofNullable(elementCheck.getFailureFirstDetectedTimestamp());
        // A null first detection timestamp, or a last status change timestamp of zero or below,
        // counts as absent. An absent timestamp prints as an empty string, so a value of 0 shows
        // no date.
        final Optional<Long> lastStatusChangeTimestamp = Optional.ofNullable(elementCheck.getLastStatusChangeTimestamp() > 0 ? elementCheck.getLastStatusChangeTimestamp() : null);

        // The keys are the variable names exposed to the FreeMarker template, so they must match
        // the names used in fm-alerting-notification-email.ftl.
        final Map<String, Object> templateData = new HashMap<>();
        templateData.put("notificationType", notificationType.toString());
        templateData.put("checkMessage", checkResult.getMessage());
        templateData.put("checkType", elementCheck.getCheckDefinition().getType().getLabel());
        templateData.put("elementType", elementCheck.getElementType().getLabel());
        templateData.put("elementId", elementCheck.getElementId());
        templateData.put("firstDetectionTimestamp", firstDetectionTimestamp.map(Utils::toPrintedTimestamp).orElse(""));
        templateData.put("lastStatusChangeTimestamp", lastStatusChangeTimestamp.map(Utils::toPrintedTimestamp).orElse(""));
        // The duration is derived from both optional timestamps and becomes an empty string
        // whenever Utils returns no value.
        templateData.put("failureDuration", Utils.toPrintedDuration(lastStatusChangeTimestamp, firstDetectionTimestamp).orElse(""));

        final StringWriter writer = new StringWriter();
        try {
            // The template is looked up by name in the directory set in the constructor. Load or
            // render errors are logged and rethrown unchecked, which aborts sendNotification.
            final Template template = freemarkerConfiguration.getTemplate("fm-alerting-notification-email.ftl");
            template.process(templateData, writer);
        } catch (IOException | TemplateException e) {
            logger.error("Failed to process FreeMarker template for email notification", e);
            throw new RuntimeException("Email template processing failed", e);
        }

        return writer.toString();
    }

    private Message makeMessage(Session session, String subject, String body) throws Exception {

        // The MimeMessage is bound to the session that will send it; From and TO are added later
        // by the message builder.
        final Message mail = new MimeMessage(session);
        mail.setSubject(subject);
        mail.setContent(makeStandardEmailContent(body));

        return mail;
    }

    private Multipart makeStandardEmailContent(String body) throws MessagingException {

        final Multipart multipart = new MimeMultipart();

        final MimeBodyPart messageBodyPart = new MimeBodyPart();

        // The three-argument setText marks the part as text/html in UTF-8, so the rendered
        // template is sent as HTML.
        messageBodyPart.setText(body, "utf-8", "html");
        multipart.addBodyPart(messageBodyPart);
        return multipart;
    }

    /**
     * Shape of a channel's stored configuration JSON. The password holds the encrypted form when
     * stored and plain text after decryptConfiguration.
     */
    private static class Configuration {
        private boolean useCurrentUserAsSender;
        private String sender;
        private String authorizedDomain;
        private boolean useSSL;
        private boolean useTLS;
        private String login;
        private String password;
        private String host;
        /**
         * The port is a boxed Integer, so an absent port stays null when copied into the SMTP
         * settings.
         */
        private Integer port;
        private List<SimpleKeyValue> sessionProperties;
    }
}
