/*
 * Kinds of messaging channel; SMTP is the only one defined.
 */
package com.daltetra.fm.model.db;

public enum MessagingChannelType {
    SMTP
}
