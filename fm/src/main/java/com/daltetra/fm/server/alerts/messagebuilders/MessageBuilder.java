package com.daltetra.fm.server.alerts.messagebuilders;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.MessagingChannelType;

/**
 * Message builders have 2 main responsibilities:
 * <ol>
 *     <li>indicate which messaging channel type and version they are compatible with (via {@link #getMessagingChannelType()} and {@link #getVersion()}) and</li>
 *     <li>provide a way sanitize their configuration (expressed as Json string) via {@link #sanitizeConfiguration(String)}. It is mainly used to check if the configuration is valid, as early as possible.</li>
 * </ol>
 */
public abstract class MessageBuilder {

    /**
     * Together with getVersion(), this identifies which channel type and configuration version the
     * builder handles.
     */
    public abstract MessagingChannelType getMessagingChannelType();

    public abstract int getVersion();

    /**
     * Return the configuration class to be used when serializing/deserializing the configuration.
     * <br/>
     * It has to be implemented otherwise basic type will be used.
     * E.g. for the configuration {@code {"message":"myMessage"}}, it will be deserialized as {@code Map} whereas we might
     * have defined a configuration class: {@code private static class Configuration {String message;}}
     * @return the configuration class of the message builder.
     */
    public abstract Class<?> getConfigurationClass();

    /**
     * Parse, then serialize again the configuration.
     * It removes any unexpected entries in the configuration.
     */
    public String sanitizeConfiguration(final String messageBuilderConfiguration) {
        // Parsing errors propagate to the caller, so an invalid configuration is rejected here
        // rather than later when a message is built.
        return JSON.json(JSON.parse(messageBuilderConfiguration, getConfigurationClass()));
    }
}
