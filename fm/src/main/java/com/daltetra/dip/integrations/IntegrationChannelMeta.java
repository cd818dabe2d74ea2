/*
 * A descriptor contract that links a channel type name to its parameter class and to the type of
 * the integration that owns it.
 */
package com.daltetra.dip.integrations;

/**
 * Describes one kind of integration channel: its type name, the class of its parameters and the
 * integration it serves.
 */
public interface IntegrationChannelMeta {
    String getType();

    Class<? extends IntegrationChannelParams> paramsClass();

    String getAssociatedIntegrationType();
}
