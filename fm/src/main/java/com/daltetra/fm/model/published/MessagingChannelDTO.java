/*
 * Describes a messaging channel by id, type and configuration text.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.MessagingChannelType;

public class MessagingChannelDTO {
    public String id;
    public MessagingChannelType type;

    public String configuration;
    public int configurationVersion;
}
