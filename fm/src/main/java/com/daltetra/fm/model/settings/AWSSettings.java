package com.daltetra.fm.model.settings;

/**
 * Plain AWS settings holder. Fields are taken as they are, with no validation here.
 */
public class AWSSettings {
   /**
    * account id of the AWS account containing all the target resources.
    * This is only used for CREATING resources that requires an account id (see IAM for managed persistent disks)
    */
    public String accountId;
    /**
     * the region of the VPC in which FM (main deployer) will execute
     * (e.g. "eu-west-1")
     */
    public String regionId;
    /**
     * endpoint for the STS service if using opt-in vs opt-out STS
     */
    public String stsServiceEndpoint;

    // Not in use
    public String vpcId;

    /** CIDR of the default network for this FM instance. You should make sure there will be no overlap between this and
     * the CIDR blocks of child VPC resources of this account */
    public String fmServerCIDR = "172.16.0.0/16";

    /**
     * Has no default, unlike fmServerCIDR, so it is null until configured.
     */
    public String fmServerPublicCIDR;


}
