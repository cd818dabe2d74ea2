package com.daltetra.fm.server.alerts.senders;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.model.db.MessagingChannelType;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.notifications.NotificationService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Notification senders have 2 main responsibilities:
 * <ol>
 *     <li>indicate which messaging channel type and version they are compatible with (via {@link #getMessagingChannelType()} and {@link #getVersion()}) and</li>
 *     <li>provide a way sanitize their configuration (expressed as Json string) via {@link #sanitizeConfiguration(String)}. It is mainly used to check if the configuration is valid, as early as possible.</li>
 * </ol>
 */
public abstract class NotificationSender {

    /**
     * Together with getVersion(), this identifies which messaging channel type and configuration
     * version this sender handles.
     */
    public abstract MessagingChannelType getMessagingChannelType();

    public abstract int getVersion();

    /**
     * Return the configuration class to be used when serializing/deserializing the configuration.
     * <br/>
     * It has to be implemented otherwise basic type will be used.
     * E.g. for the configuration {@code {"message":"myMessage"}}, it will be deserialized as {@code Map} whereas we might
     * have defined a configuration class: {@code private static class Configuration {String message;}}
     * @return the configuration class of the notification sender.
     */
    public abstract Class<?> getConfigurationClass();

    /**
     * Parse, then serialize again the configuration.
     * It removes any unexpected entries in the configuration.
     */
    public String sanitizeConfiguration(final String messageBuilderConfiguration) {
        // Parsing errors propagate to the caller, so a malformed channel configuration is rejected
        // here. Every field declared in the configuration class is kept.
        return JSON.json(JSON.parse(messageBuilderConfiguration, getConfigurationClass()));
    }

    /**
     * The executor is passed through so that sending can run asynchronously. Callers read the
     * outcome from the returned future instead of waiting here. notificationType selects failure
     * or resolution wording.
     */
    public abstract Future<InfoMessage.InfoMessages> sendNotification(ExecutorService executorService,
                                                          MessagingChannel messagingChannel,
                                                          CheckReporter checkReporter,
                                                          ElementCheck elementCheck,
                                                          CheckResult checkResult,
                                                          NotificationService.NotificationStatus notificationType) throws Exception;

    /**
     * Takes and returns the full configuration as JSON, and the output must be readable by
     * decryptConfiguration for the same tenant.
     */
    public abstract String encryptConfiguration(Tenant tenant, String decryptedJsonString);

    /**
     * Inverse of encryptConfiguration for the same tenant; the result is what gets used to connect
     * and send.
     */
    public abstract String decryptConfiguration(Tenant tenant, String encryptedJsonString);
}
