/*
 * JPA entity for a tenant-owned notification target of checks, holding a messaging channel type,
 * an optional linked channel and a versioned text configuration. It is the inverse side of the
 * many-to-many with CheckDefinition, so its checkDefinitions set mirrors the join table owned by
 * CheckDefinition.checkReporters.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

@Entity(name = "checkreporter")
public class CheckReporter {

    @Id
    private String id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;

    /**
     * Stored as the constant name, so renaming a MessagingChannelType constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private MessagingChannelType messagingChannelType;

    @ManyToOne(fetch = FetchType.LAZY)
    private MessagingChannel messagingChannel;

    @Column
    private int configurationVersion;

    @Column(columnDefinition = "text")
    private String configuration;

    /**
     * Because of mappedBy, changes made only to this set are not persisted; a link must be added
     * to or removed from CheckDefinition.checkReporters to reach the join table.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "checkReporters")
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

    @Nullable
    public MessagingChannel getMessagingChannel() {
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

    public Set<CheckDefinition> getCheckDefinitions() {
        return checkDefinitions;
    }

    public void setCheckDefinitions(Set<CheckDefinition> checkDefinitions) {
        this.checkDefinitions = checkDefinitions;
    }
}
