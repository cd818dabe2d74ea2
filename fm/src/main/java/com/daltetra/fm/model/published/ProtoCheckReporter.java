/*
 * Holds the input for a check reporter, with no configurationVersion field.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.MessagingChannelType;

public class ProtoCheckReporter {
    public String id;
    public MessagingChannelType messagingChannelType;
    public String messagingChannelId;

    public String configuration;
}
