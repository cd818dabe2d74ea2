/*
 * Root settings object. It groups authentication, proxy and security blocks, the selected Cloud,
 * one settings block for each of three providers, tenancy and database settings. The general
 * blocks start populated, while cloud, awsSettings, azureSettings and gcpSettings start null, so
 * readers must null-check them. Each Cloud constant carries the two resource file names for its
 * provider, and InstanceImagesSettingsRepository uses instanceImagesFilename to locate the images
 * JSON.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;

public class FMSettings {
	
	public String instanceVisibleURL;
	public boolean autoRefreshInstanceImages = true;
	public String defaultInstanceType;
	/**
	 * Boxed Boolean, so null, meaning unset, is a third state distinct from false and must be
	 * handled before unboxing.
	 */
	public Boolean deleteExpiredAutomaticSnapshots;

	// General
	public SSOSettings ssoSettings = new SSOSettings();
	public AzureADSettings azureADSettings = new AzureADSettings();
	public LdapSettings ldapSettings = new LdapSettings();
	/**
	 * Declared with the base type but initialised to FMAuthSyncSettings, so both sync actions
	 * start as WARN.
	 */
	public AuthSyncSettings authSyncSettings = new FMAuthSyncSettings();
	public ProxySettings proxySettings = new ProxySettings();
	public SecuritySettings security = new SecuritySettings();
	public int sessionsMaxTotalTimeMinutes = 0;

	public Cloud cloud;
	public AWSSettings awsSettings;
	public AzureSettings azureSettings;
	public GCPSettings gcpSettings;

	/**
	 * Each constant fixes its own pair of file names, and the names follow the pattern provider
	 * prefix plus "-instance-images.json" or "-static-data.json".
	 */
	public enum Cloud {
		AWS("aws-instance-images.json", "aws-static-data.json"),
		AZURE("azure-instance-images.json", "azure-static-data.json"),
		GCP("gcp-instance-images.json", "gcp-static-data.json");

		public final String instanceImagesFilename;
		public final String staticDataFilename;

		Cloud(String instanceImagesFilename, String staticDataFilename) {
			this.instanceImagesFilename = instanceImagesFilename;
			this.staticDataFilename = staticDataFilename;
		}
	}

	public static class AWSSettings {
		public String accountId;
		public String regionId;
		public String stsServiceEndpoint;
		public String vpcId;
		/**
		 * Same default CIDR as AzureSettings.fmServerCIDR. The two are independent fields, so
		 * changing one does not change the other.
		 */
		public String fmServerCIDR = "172.16.0.0/16";
		public String fmServerPublicCIDR;
	}
	
	public static class AzureSettings {
		public String subscription;
		public String tenantId;
		public String clientId;
		public String secret;
		public String certificatePath;
		public String certificatePassword;
		public String environment;
		public String managedIdentityId;
		/**
		 * Starts as MANAGED_IMAGE unless overwritten, so VHDCacheResourceGroup can stay null while
		 * the default applies.
		 */
		public AzureVHDCacheMethod VHDCacheMethod = AzureVHDCacheMethod.MANAGED_IMAGE;
		public String VHDCacheResourceGroup;
		public String regionId = "francecentral";
		public String vnetId;
		public String subnetId;
		public String dnsZoneId;
		public String fmServerCIDR = "172.16.0.0/16";
	}
	
	public enum AzureVHDCacheMethod { MANAGED_IMAGE, SHARED_IMAGE_GALLERY }
 
	public static class GCPSettings {
		public String projectId;
		public String zone;
		public String network;
		public String subnetwork;
	}

	public static class SecuritySettings {
		public boolean hideErrorStacks;
		public boolean secureCookies;
	}

	/**
	 * Fixed tenant id string, declared next to FMTenancy below.
	 */
	public static final String MONOTENANT_TENANT_ID = "main";

	public static enum FMTenancy {
		MONOTENANT,
		MULTITENANT
	}

	public static class DatabaseSettings {
		public String dbDriver;
		public String dbURL;
		public String dbDialect;
		public String schema;
	}

	/**
	 * Declared after the nested types but initialised like the other fields: tenancy starts as
	 * MULTITENANT, and databaseSettings starts as an empty DatabaseSettings whose four strings are
	 * null.
	 */
	public FMTenancy tenancy = FMTenancy.MULTITENANT;
	public DatabaseSettings databaseSettings = new DatabaseSettings();
}
