/*
 * Summary of a channel: id, type, family, optional sender.
 */
package com.daltetra.dip.integrations;

import javax.annotation.Nullable;

public class IntegrationChannelHead {

    public String id;
    public String type;
    public String family;
    @Nullable
    public String sender;
}
