/*
 * Fields shared by every mail channel configuration; senders pass authorizedDomain to recipient
 * filtering.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.integrations.IntegrationChannelParams;

public abstract class MailChannelConfiguration implements IntegrationChannelParams {
    public String sender;
    public String authorizedDomain;
}
