package com.daltetra.fm.model.settings;

/**
 * Azure subscription, credentials and default network values for the FM server.
 */
public class AzureSettings {

    public String subscription;
    public String tenantId;
    // Credentials

    public String clientId;
    /**
     * Several credential forms coexist as plain fields. Nothing here checks which ones are set or
     * whether they agree.
     */
    public String secret;
    public String certificatePath;
    public String certificatePassword;
    public String environment;
    public String managedIdentityId;

    /**
     * The VHD cache method defined the way the publicly-provided ready-to-use Managed Images get stored in your Azure tenant
     * to be later used to create VMs.
     * The value is either "MANAGED_IMAGE" or "SHARED_IMAGE_GALLERY"
     */
    public AzureVHDCacheMethod VHDCacheMethod = AzureVHDCacheMethod.MANAGED_IMAGE;
    /**
     * Resource group in which the FM <i>must</i> have the right to create the cached images,
     * which are populated on first creation request. This can be this same
     * base settings resource group, or a different one.
     */
    public String VHDCacheResourceGroup;


    // Default values
    public String regionId = "francecentral";
    /**
     * No default, unlike regionId and fmServerCIDR, so it is null until configured.
     */
    public String vnetId;
    public String subnetId;

    //Needed to create blank DNS records if you want to use one managed by the server
    public String dnsZoneId;

    /** CIDR of the default network for this FM instance. You should make sure there will be no overlap between this and
     * the CIDR blocks of child VNets of this tenant */
    public String fmServerCIDR = "172.16.0.0/16";
}
