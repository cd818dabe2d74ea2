/*
 * Holds the input for a messaging channel.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.MessagingChannelType;

public class ProtoMessagingChannel {
    public String id;
    public MessagingChannelType type;
    public String configuration;
}
