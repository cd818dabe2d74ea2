/*
 * JPA entity for one check definition owned by a tenant: its check type, the reporters linked to
 * it, two timing periods and a versioned text configuration. It is the owning side of the
 * many-to-many with CheckReporter, which names this class's checkReporters field in its mappedBy.
 * As a result, the join table rows come from this class's set. ElementCheck rows point back here
 * through a required many-to-one.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.CheckTypeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

@Entity(name = "checkdefinition")
public class CheckDefinition {
    /**
     * Defaults in seconds: 5 * 60 = 300 for the grace period and 60 * 60 = 3600 for the resend
     * period.
     */
    private static final int GRACE_PERIOD_IN_SEC_DEFAULT = 5 * 60; // 5 min;
    private static final int RESEND_NOTIFICATION_PERIOD_IN_SEC_DEFAULT = 60 * 60; // 1 hour;
    @Id private String id;
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Tenant tenant;
    /**
     * Stored through CheckTypeConverter rather than JPA's default enum mapping, so the column's
     * form is whatever that converter produces.
     */
    @Convert(converter = CheckTypeConverter.class)
    private CheckType type;

    /**
     * The unique constraint on the (checkreporter_id, checkdefinition_id) pair stops the same
     * reporter from being linked twice to one definition. The lazy fetch loads reporters on first
     * access, which needs an open persistence context.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
        name = "checkdefinition_checkreporter",
        joinColumns = {@JoinColumn(name = "checkdefinition_id")},
        inverseJoinColumns = {@JoinColumn(name = "checkreporter_id")},
        uniqueConstraints = {
            @UniqueConstraint(name = "uk_cr_cd", columnNames = {"checkreporter_id", "checkdefinition_id"})
        }
    )
    private Set<CheckReporter> checkReporters = new HashSet<>();
    /**
     * The field initialisers only apply to objects built with new. An entity loaded by JPA takes
     * the stored column values instead.
     */
    private int gracePeriodInSec = GRACE_PERIOD_IN_SEC_DEFAULT;
    private int resendNotificationPeriodInSec = RESEND_NOTIFICATION_PERIOD_IN_SEC_DEFAULT;

    // Check configuration
    @Column
    private int configurationVersion;
    /**
     * A text column, so the configuration length is not capped by a varchar limit.
     * configurationVersion is a separate int column that stays 0 unless it is set.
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

    /**
     * Returns the live set rather than a copy. Adding or removing reporters here changes the join
     * table rows written on flush.
     */
    public Set<CheckReporter> getCheckReporters() {
        return checkReporters;
    }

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
