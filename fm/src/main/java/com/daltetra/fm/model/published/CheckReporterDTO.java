/*
 * Links one check reporter to a messaging channel, by type and id, with its own configuration.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.MessagingChannelType;

public class CheckReporterDTO {
    public String id;
    public MessagingChannelType messagingChannelType;
    public String messagingChannelId;

    public String configuration;
    public int configurationVersion;
}
