package com.daltetra.fm.model.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

/**
 * JPA entity for one configured check of a tenant, holding its check type, its timing periods, a
 * versioned text configuration and the set of reporters to notify. It is the owning side of the
 * many-to-many link with CheckReporter, whose collection is mapped by checkReporters, so changes
 * made to checkReporters here are the ones written to the join table.
 */
@Entity(name = "checkdefinition")
public class CheckDefinition {

    /**
     * Defaults used only for objects created in Java: 300 s is 5 minutes and 3600 s is 1 hour;
     * loaded rows take their stored values instead.
     */
    private static final int GRACE_PERIOD_IN_SEC_DEFAULT = 300; // 5min
    private static final int RESEND_NOTIFICATION_PERIOD_IN_SEC_DEFAULT = 3600; // 1h

    @Id
    private String id;

    /**
     * optional = false makes a tenant mandatory; lazy fetching loads it on first access instead of
     * together with the definition.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;

    /**
     * Stored as the constant name, so renaming a CheckType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private CheckType type;

    /**
     * The unique constraint on the (reporter, definition) pair stops the same reporter from being
     * linked twice to one definition.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "checkdefinition_checkreporter", joinColumns =
    @JoinColumn(name = "checkdefinition_id"), inverseJoinColumns =
    @JoinColumn(name = "checkreporter_id"), uniqueConstraints = @UniqueConstraint(name = "uk_cr_cd", columnNames = {
        "checkreporter_id", "checkdefinition_id"
    }))
    private Set<CheckReporter> checkReporters = new HashSet<>();

    private int gracePeriodInSec = GRACE_PERIOD_IN_SEC_DEFAULT;
    private int resendNotificationPeriodInSec = RESEND_NOTIFICATION_PERIOD_IN_SEC_DEFAULT;

    @Column
    private int configurationVersion;

    /**
     * A "text" column so the configuration string is not limited by a default varchar length.
     */
    @Column(columnDefinition = "text")
    private String configuration;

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

    public CheckType getType() {
        return type;
    }

    public void setType(CheckType type) {
        this.type = type;
    }

    public Set<CheckReporter> getCheckReporters() {
        return checkReporters;
    }

    /**
     * Replaces the whole set reference; because this is the owning side, the join table follows
     * the new set when the entity is saved.
     */
    public void setCheckReporters(Set<CheckReporter> checkReporters) {
        this.checkReporters = checkReporters;
    }

    public int getGracePeriodInSec() {
        return gracePeriodInSec;
    }

    public void setGracePeriodInSec(int gracePeriodInSec) {
        this.gracePeriodInSec = gracePeriodInSec;
    }

    public int getResendNotificationPeriodInSec() {
        return resendNotificationPeriodInSec;
    }

    public void setResendNotificationPeriodInSec(int resendNotificationPeriodInSec) {
        this.resendNotificationPeriodInSec = resendNotificationPeriodInSec;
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
}
