/*
 * JPA entity for one tenant's messaging channel. The id is assigned by the application, and the
 * type is stored through a converter. A version number is kept alongside the configuration text.
 * The set of check reporters mirrors links that the reporters own.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.MessagingChannelTypeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

/**
 * A tenant's channel (e.g. an SMTP server) through which check reporters send notifications.
 * The configuration is stored encrypted by the channel's sender.
 */
@Entity(name = "messagingchannel")
public class MessagingChannel {
    /**
     * Not generated, so setId must be called before persist.
     */
    @Id
    private String id;
    /**
     * Mandatory and lazily fetched, so reading the tenant may need an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;
    /**
     * The converter decides how the type is written to the column.
     */
    @Convert(converter = MessagingChannelTypeConverter.class)
    private MessagingChannelType type;
    /**
     * Stored exactly as given; this class never changes it when the configuration changes.
     */
    private int configurationVersion;
    /**
     * Stored as text, so long configurations are not cut to the default column length.
     */
    @Column(columnDefinition = "text")
    private String configuration;
    /**
     * Inverse side: CheckReporter.messagingChannel holds the link.
     */
    @OneToMany(mappedBy = "messagingChannel", fetch = FetchType.LAZY)
    private Set<CheckReporter> checkReporters = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public MessagingChannelType getType() {
        return type;
    }

    public void setType(MessagingChannelType type) {
        this.type = type;
    }

    public int getConfigurationVersion() {
        return configurationVersion;
    }

    public void setConfigurationVersion(int configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Set<CheckReporter> getCheckReporters() {
        // Returns the live, lazily loaded set. Adding to it writes nothing, because the link is
        // saved only through CheckReporter.messagingChannel.
        return checkReporters;
    }
}
