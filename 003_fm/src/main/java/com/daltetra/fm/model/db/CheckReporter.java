/*
 * JPA entity for a tenant's notification target: a messaging channel type, an optional link to a
 * MessagingChannel, and a versioned text configuration. Its link to CheckDefinition is the inverse
 * side of a many-to-many. The join table is written only from CheckDefinition.checkReporters, so
 * code that links the two must update that side. Keeping checkDefinitions here in step is needed
 * only for in-memory reads.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.MessagingChannelTypeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Stores information on Notification configuration
 */
@Entity(name = "checkreporter")
public class CheckReporter {
    @Id private String id;
    /**
     * optional = false, so a reporter cannot be persisted without a tenant.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;
    /**
     * The enum is written through MessagingChannelTypeConverter rather than JPA's default enum
     * mapping.
     */
    @Convert(converter = MessagingChannelTypeConverter.class)
    private MessagingChannelType messagingChannelType;
    @ManyToOne(fetch = FetchType.LAZY)
    private MessagingChannel messagingChannel;

    // Configuration per type
    @Column
    private int configurationVersion;
    /**
     * A text column with an unbounded length. The version number beside it is a plain int that
     * defaults to 0.
     */
    @Column(columnDefinition = "text")
    private String configuration;

    /**
     * mappedBy = "checkReporters" makes this side read-only for the join table. Changing only this
     * set is not persisted.
     */
    @ManyToMany(
        fetch = FetchType.LAZY,
        mappedBy = "checkReporters"
    )
    private Set<CheckDefinition> checkDefinitions = new HashSet<>();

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

    public MessagingChannelType getMessagingChannelType() {
        return messagingChannelType;
    }

    public void setMessagingChannelType(MessagingChannelType messagingChannelType) {
        this.messagingChannelType = messagingChannelType;
    }

    public @Nullable MessagingChannel getMessagingChannel() {
        return messagingChannel;
    }

    public void setMessagingChannel(MessagingChannel messagingChannel) {
        this.messagingChannel = messagingChannel;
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

    /**
     * Returns the live set, not a copy.
     */
    public Set<CheckDefinition> getCheckDefinitions() {
        return checkDefinitions;
    }

    public void setCheckDefinitions(Set<CheckDefinition> checkDefinitions) {
        this.checkDefinitions = checkDefinitions;
    }

}
