/*
 * Server-wide settings covering authentication, proxy, tenancy, session limits, image refresh,
 * snapshot cleanup and security flags. The transient fields at the end mirror FMUserDataSettings
 * and are skipped by Java serialization.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;

public class FMSettings {
    public static final String MONOTENANT_TENANT_ID = "main";
    public static final String MONOTENANT_ACCOUNT_ID = "main";

    public SSOSettings ssoSettings = new SSOSettings();
    public AzureADSettings azureADSettings = new AzureADSettings();
    public LdapSettings ldapSettings = new LdapSettings();

    public ProxySettings proxySettings = new ProxySettings();

    public int sessionsMaxTotalTimeMinutes = 0;

    public FMTenancy tenancy = FMTenancy.MONOTENANT;

    /**
     * Declared as the general AuthSyncSettings type but defaults to an FMAuthSyncSettings
     * instance.
     */
    public AuthSyncSettings authSyncSettings = new FMAuthSyncSettings();

    public boolean autoRefreshInstanceImages = true;

    /**
     * A Boolean, so null stays distinct from an explicit false.
     */
    public Boolean deleteExpiredAutomaticSnapshots;

    public SecuritySettings security = new SecuritySettings();

    public transient DatabaseSettings databaseSettings = new DatabaseSettings();
    /**
     * Null by default. InstanceImagesSettingsRepository's no-argument constructor reads it, and
     * that repository fails with NullPointerException if it is still null.
     */
    public transient Cloud cloud;
    public transient AWSSettings awsSettings;
    public transient AzureSettings azureSettings;
    public transient GCPSettings gcpSettings;
    public transient String instanceVisibleURL;
}
