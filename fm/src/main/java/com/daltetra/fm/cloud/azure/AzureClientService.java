/*
 * Builds and caches Azure management clients for two scopes: the FM's own hosting subscription,
 * configured entirely from FMSettings, and the subscriptions of individual tenants (DSS) or cloud
 * accounts. The many typed getters delegate to getFMHostingAzure or getDSSHostingAzure and only
 * pick a sub-client from the legacy-SDK Azure object. CloudAccount clients use the current SDK's
 * AzureResourceManager, with a credential chosen by the account's authentication mode. Tenant and
 * account clients live in caches keyed by each object's Azure-field cache key, so objects with
 * equal Azure fields share one client. The token helpers return raw access tokens for the
 * management API.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.daltetra.dss.shadelibazure.com.azure.core.management.AzureEnvironment;
import com.daltetra.dss.shadelibazure.com.azure.core.management.profile.AzureProfile;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientCertificateCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.DefaultAzureCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ManagedIdentityCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.azure.sdk.AzureResourceManagerWrapper;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.Disks;
import com.microsoft.azure.management.compute.Galleries;
import com.microsoft.azure.management.compute.GalleryImageVersions;
import com.microsoft.azure.management.compute.GalleryImages;
import com.microsoft.azure.management.compute.Snapshots;
import com.microsoft.azure.management.compute.VirtualMachineCustomImages;
import com.microsoft.azure.management.compute.VirtualMachines;
import com.microsoft.azure.management.dns.DnsZones;
import com.microsoft.azure.management.keyvault.Vaults;
import com.microsoft.azure.management.msi.Identities;
import com.microsoft.azure.management.network.NetworkInterfaces;
import com.microsoft.azure.management.network.NetworkSecurityGroups;
import com.microsoft.azure.management.network.Networks;
import com.microsoft.azure.management.network.PublicIPAddresses;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class AzureClientService {
	/**
	 * Built lazily by getFMHostingAzure and never reassigned afterwards, so it keeps the settings
	 * read at first use for the life of this service.
	 */
	private Azure fmHostingAzure;
    /**
     * Entries expire two minutes after last access, so an idle tenant's client is rebuilt on its
     * next use with credentials read again from settings; tenants with equal
     * getCacheKeyOfAzureFields share one entry.
     */
    private final Cache<String, Azure> dssHostingAzureCache = CacheBuilder.<String, Azure>newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();
    
    /**
     * Same two-minute access expiry as dssHostingAzureCache, but holds current-SDK clients built
     * for CloudAccount objects.
     */
    private final Cache<String, AzureResourceManager> azureClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    /**
     * Resource passed to getToken by both token generators, so the tokens are scoped to the Azure
     * management API.
     */
    private static final String tokenresource = "https://management.azure.com";
    
    /**
     * Returns the kept client when present; otherwise authenticates with the FM credentials and
     * binds to the subscription from azureSettings.
     */
    public Azure getFMHostingAzure() {
        if (fmHostingAzure != null) {
            return fmHostingAzure;
        }

        fmHostingAzure = Azure.configure()
            .authenticate(getFMTokenCredentials())
            .withSubscription(FMApp.getFMSettingsUnsafe().azureSettings.subscription);
        return fmHostingAzure;
    }
    
    /**
     * Every credential input comes from the global settings, tenant id and environment included;
     * compare getDSSTokenCredentials.
     */
    private AzureTokenCredentials getFMTokenCredentials() { 
	 	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	return AzureUtils.getTokenCredentials(
    			settings.azureSettings.clientId, settings.azureSettings.tenantId,
    			settings.azureSettings.certificatePath, settings.azureSettings.certificatePassword, 
    			settings.azureSettings.secret, settings.azureSettings.environment, 
    			settings.azureSettings.managedIdentityId);
    }
    
    /**
     * Uses the same application identity as the FM (client id, certificate, secret, managed
     * identity), but takes the tenant id and environment from the Tenant, so the token is issued
     * by that tenant's directory.
     */
    private AzureTokenCredentials getDSSTokenCredentials(Tenant tenant) { 
	 	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	return AzureUtils.getTokenCredentials(
    			settings.azureSettings.clientId, tenant.getAzureTenantId(),
    			settings.azureSettings.certificatePath, settings.azureSettings.certificatePassword, 
    			settings.azureSettings.secret, tenant.getAzureEnvironment(),
    			settings.azureSettings.managedIdentityId);
    }
    
    /**
     * Cache-aside lookup: on a miss it authenticates with the tenant's credentials, binds to the
     * tenant's subscription and stores the client under the tenant's cache key.
     */
    private Azure getDSSHostingAzure(Tenant tenant) {
    	String azureMapKey = tenant.getCacheKeyOfAzureFields();
        Azure cachedDssHostingAzure = dssHostingAzureCache.getIfPresent(azureMapKey);
        if (cachedDssHostingAzure != null) {
            return cachedDssHostingAzure;
        }
        Azure dssHostingAzure = Azure.configure()
                            .authenticate(getDSSTokenCredentials(tenant))
                            .withSubscription(tenant.getAzureSubscription());
        dssHostingAzureCache.put(azureMapKey, dssHostingAzure);
    	return dssHostingAzure;
    }
    
    /**
     * Builds new credentials on every call rather than reusing a cached client; an IOException
     * from token acquisition reaches the caller.
     */
    public String generateFMToken() throws IOException {
    	return getFMTokenCredentials().getToken(tokenresource);
    }
    
    public String generateDSSToken(Tenant tenant) throws IOException {
    	return getDSSTokenCredentials(tenant).getToken(tokenresource);
    }
    
    /**
     * Like all DSS getters, goes through getDSSHostingAzure, so a call may reuse a cached client
     * or trigger a fresh authentication.
     */
    public VirtualMachines getDSSVirtualMachinesClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).virtualMachines();
    }
    
    public NetworkInterfaces getDSSNetworkInterfacesClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).networkInterfaces();
    }
    
    public Vaults getDSSVaultsClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).vaults();
    }
    
    public Identities getDSSIdentities(Tenant tenant) {
    	return getDSSHostingAzure(tenant).identities();
    }
    
    public Disks getDSSDisksClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).disks();
    }
    
    public Snapshots getDSSSnapshotsClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).snapshots();
    }
    
    public PublicIPAddresses getDSSPublicIPAddressesClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).publicIPAddresses();
    }
    
    public NetworkSecurityGroups getDSSNetworkSecurityGroupsClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).networkSecurityGroups();
    }
    
    public Networks getDSSNetworksClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).networks();
    }
    
    /**
     * FM getters share the single lazily built FM client instead of a tenant cache.
     */
    public Networks getFMNetworksClient() {
    	return getFMHostingAzure().networks();
    }
    
    public Identities getDSSIdentitiesClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).identities();
    }
    
    public DnsZones getDSSDnsZonesClient(Tenant tenant) {
    	return getDSSHostingAzure(tenant).dnsZones();
    }
    
    public DnsZones getFMDnsZonesClient() {
    	return getFMHostingAzure().dnsZones(); 
    }
    
    public Galleries getFMGalleries() {
    	return getFMHostingAzure().galleries();
    }
    
    public GalleryImages getFMGalleryImages() {
    	return getFMHostingAzure().galleryImages();
    }
    
    public GalleryImageVersions getFMGalleryImageVersions() {
    	return getFMHostingAzure().galleryImageVersions();
    }
    
    public VirtualMachineCustomImages getFMVirtualMachineCustomImages() {
    	return getFMHostingAzure().virtualMachineCustomImages();
    }

    /**
     * Client of the current Azure SDK for the account's subscription, cached by the account's Azure fields.
     */
    public AzureResourceManager getAzureClient(CloudAccount cloudAccount) {
        try {
            // Cache.get runs the loader only on a miss, and Guava blocks concurrent loads of the
            // same key. The profile bundles tenant, subscription and environment so that the
            // credential's authority and the client's endpoints agree.
            return azureClientCache.get(cloudAccount.getCacheKeyOfAzureFields(), () -> {
                AzureProfile profile = new AzureProfile(cloudAccount.getAzureTenantId(), cloudAccount.getAzureSubscription(),
                        getAzureEnvironment(cloudAccount.getAzureEnvironment()));
                return AzureResourceManager.authenticate(getTokenCredential(cloudAccount, profile), profile)
                        .withSubscription(cloudAccount.getAzureSubscription());
            });
        } catch (ExecutionException e) {
            // Only checked exceptions from the loader arrive here as ExecutionException (Guava
            // wraps unchecked ones differently); they are rethrown unchecked so callers need not
            // declare them.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new wrapper on every call, but always around the cached client.
     */
    public AzureResourceManagerWrapper getAzureClientWrapper(CloudAccount cloudAccount) {
        return new AzureResourceManagerWrapper(getAzureClient(cloudAccount));
    }

    /**
     * Throws when Azure refuses to give an access token to the account's credentials.
     */
    public void testGeneratingAnAccessToken(CloudAccount cloudAccount) {
        // Builds the credential directly and bypasses azureClientCache, so the test always uses
        // the account's current fields.
        AzureProfile profile = new AzureProfile(cloudAccount.getAzureTenantId(), cloudAccount.getAzureSubscription(),
                getAzureEnvironment(cloudAccount.getAzureEnvironment()));
        // block() waits for the reactive token request, and its failure is thrown from here, which
        // is the test's result. The scope is the environment's management endpoint followed by
        // "/.default".
        getTokenCredential(cloudAccount, profile)
                .getToken(new TokenRequestContext().addScopes(profile.getEnvironment().getManagementEndpoint() + "/.default"))
                .block();
    }

    /**
     * The client id defaults to the one of the settings, as for the FM's own credentials. Secrets of an
     * encrypted account are decrypted first.
     */
    private TokenCredential getTokenCredential(CloudAccount cloudAccount, AzureProfile profile) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // A null or empty account client id falls back to the settings' client id.
        String clientId = StringUtils.defaultIfEmpty(cloudAccount.getAzureClientId(), settings.azureSettings.clientId);
        // Taken from the profile's environment, so for example AZURE_CHINA logs in against that
        // cloud's own directory endpoint.
        String authorityHost = profile.getEnvironment().getActiveDirectoryEndpoint();
        // A null mode is treated as DEFAULT_INSTANCE_CREDENTIALS and so reaches the default
        // branch.
        CloudAccount.AzureAuthenticationMode mode = cloudAccount.getAzureAuthenticationMode() == null
                ? CloudAccount.AzureAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS : cloudAccount.getAzureAuthenticationMode();
        switch (mode) {
            case MANAGED_IDENTITY:
                // Only the managed identity id is used here; tenant, client id and authority host
                // are not passed.
                return new ManagedIdentityCredentialBuilder().clientId(cloudAccount.getAzureManagedIdentityId()).build();
            case OAUTH2_AUTHENTICATION_METHOD_CLIENT_SECRET:
                return new ClientSecretCredentialBuilder().authorityHost(authorityHost).tenantId(cloudAccount.getAzureTenantId())
                        .clientId(clientId).clientSecret(decryptIfNeeded(cloudAccount, cloudAccount.getAzureSecret())).build();
            case OAUTH2_AUTHENTICATION_METHOD_CERTIFICATE:
                return new ClientCertificateCredentialBuilder().authorityHost(authorityHost).tenantId(cloudAccount.getAzureTenantId())
                        .clientId(clientId).pfxCertificate(cloudAccount.getAzureCertificatePath())
                        .clientCertificatePassword(decryptIfNeeded(cloudAccount, cloudAccount.getAzureCertificatePassword())).build();
            // Default credential chain. trimToNull passes a blank managed identity id as null
            // instead of as an empty client id.
            default:
                return new DefaultAzureCredentialBuilder().authorityHost(authorityHost).tenantId(cloudAccount.getAzureTenantId())
                        .managedIdentityClientId(StringUtils.trimToNull(cloudAccount.getAzureManagedIdentityId())).build();
        }
    }

    /**
     * Unencrypted accounts and empty values pass through unchanged. Otherwise the
     * CloudCryptoService bean is looked up from Spring at call time and decrypts with the
     * account's tenant.
     */
    private static String decryptIfNeeded(CloudAccount cloudAccount, String value) {
        return cloudAccount.isEncrypted() && StringUtils.isNotEmpty(value)
                ? SpringUtils.getBean(CloudCryptoService.class).decrypt(cloudAccount.getTenant(), value) : value;
    }

    /**
     * Same names as AzureUtils.getAzureEnvironment, for the current SDK.
     */
    private static AzureEnvironment getAzureEnvironment(String environment) {
        // Matching ignores case, so "azure_germany" selects AZURE_GERMANY, while null, empty or
        // unknown names fall back to AZURE.
        switch (StringUtils.defaultString(environment).toUpperCase()) {
            case "AZURE_CHINA":
                return AzureEnvironment.AZURE_CHINA;
            case "AZURE_GERMANY":
                return AzureEnvironment.AZURE_GERMANY;
            case "AZURE_US_GOVERNMENT":
                return AzureEnvironment.AZURE_US_GOVERNMENT;
            default:
                return AzureEnvironment.AZURE;
        }
    }
}
