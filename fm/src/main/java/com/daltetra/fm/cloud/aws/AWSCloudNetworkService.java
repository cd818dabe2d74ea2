/*
 * Creates, checks and removes the AWS networking behind virtual network records. Managed networks
 * get a new VPC, two subnets, security groups, a peering with the FM VPC and optionally an
 * internet gateway; unmanaged networks reuse a given VPC and subnets after EC2 confirms they
 * exist. Both create paths fill a VirtualNetwork, call createAWSSecurityGroups and createPeering,
 * then persist the record through DatabaseAccessService transactions. createPeering first tries
 * detectPeering and checkPeeringExist to reuse an active peering. Peering is two-sided: the
 * tenant's virtual cloud account requests it, the network's account accepts it, and each side gets
 * a route, which deletePeering removes before the connection itself. Settings are read from FMApp
 * on each call, EC2 clients are built per call from AWSClientService, and progress goes to
 * FutureProgress and a SmartLogTailBuilder.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AcceptVpcPeeringConnectionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AttachInternetGatewayRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupEgressRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AvailabilityZone;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateInternetGatewayRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateInternetGatewayResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateRouteRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSubnetRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSubnetResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVpcPeeringConnectionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVpcPeeringConnectionResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVpcRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVpcResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteRouteRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteSecurityGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteVpcPeeringConnectionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeAvailabilityZonesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeRouteTablesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVpcPeeringConnectionsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVpcPeeringConnectionsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Ec2Exception;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Filter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.IpPermission;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.IpRange;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.RouteTable;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.SecurityGroup;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.UserIdGroupPair;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.VpcPeeringConnection;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.db.VirtualNetwork.DNSStrategy;
import com.daltetra.fm.model.db.VirtualNetwork.PeeringState;
import com.daltetra.fm.model.db.VirtualNetwork.VirtualNetworkMode;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.published.VirtualNetworkSettingsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class AWSCloudNetworkService implements CloudNetworkServiceInterface {

    /**
     * Spring-injected collaborators. No constructor or setter is shown, so an instance only has
     * these fields set when the Spring container creates it.
     */
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private AWSClientService clientService;
    @Autowired
    private CloudAccountsService cloudAccountsService;
    @Autowired
    private CloudCryptoService cloudCryptoService;
    @Autowired
    private AWSDNSService awsdnsService;


    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, SmartLogTailBuilder smartLogTail) throws Exception{
        // Select a CIDR that is not already used
        final String cidr = CloudNetworkServiceUtils.findUniqueCIDR(this.dbService);
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        // The assert is only evaluated when assertions are enabled, so a missing tenant is not
        // rejected here otherwise.
        assert tenant != null;
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        // An explicit account is used when input.accountId is given; otherwise the tenant's
        // virtual cloud account is used. Only the explicit account is stored on the record, and
        // later code falls back through getCloudAccountOrVirtualCloudAccount.
        final CloudAccount cloudAccount = StringUtils.isNotEmpty(input.accountId) ?
                this.cloudAccountsService.getAccountMandatory(tenant, input.accountId) : tenant.getVirtualCloudAccount(settings);
        // The same generated id becomes the record key and, through getTagsWithName, the name tag
        // of the VPC created below.
        final String id = "vn-" + SecretKeyGenerator.generate(12);
        // Persist the network record first, in its own transaction
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            final VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(id);
            newVN.setManagedCidr(cidr);
            newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));
            newVN.setTenant(tenant);
            if (StringUtils.isNotEmpty(input.accountId)) {
                newVN.setCloudAccount(cloudAccount);
            }
            // This first transaction commits a record holding only id, CIDR, tags, tenant and
            // account, before any AWS resource is created.
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
        }
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The record is read back through the thread entity manager inside the new
            // transaction, so every setter call below changes the instance this transaction
            // persists at the end.
            final VirtualNetwork newVN = dbService.getThreadEM().find(VirtualNetwork.class, id);  // Find it back in the new tx
            newVN.setLabel(input.label);
            newVN.setDescription(input.description);
            final Ec2Client client = this.clientService.getEC2Client(AWSUtils.buildAWSAccount(newVN, this.cloudCryptoService, FMApp.getFMSettingsUnsafe()));

            try (AutocloseableFutureProgressState createVPCStep = FutureProgress.pushAutoCloseableState("Creating VPC")) {
                // The VPC takes the whole CIDR chosen above. Its id is stored right away because
                // the subnet, security group and peering steps all refer to it through the record.
                final CreateVpcResponse result = client.createVpc(CreateVpcRequest.builder().cidrBlock(cidr).tagSpecifications(AWSUtils.getTagsWithName(ResourceType.VPC, id, newVN.getCloudApplicableTags(settings))).build());
                newVN.setAwsVpcId(result.vpc().vpcId());
            }
            DescribeAvailabilityZonesResponse azs = client.describeAvailabilityZones();
            // Keeps the first availability zone, in the order EC2 returns them, whose region
            // matches the configured region. If none matches, the zone stays null.
            for (AvailabilityZone az : azs.availabilityZones()) {
                if (az.regionName().equals(settings.awsSettings.regionId)) {   // keep the first AZ of the region
                    newVN.setAwsAvailabilityZone(az.zoneName());
                    break;
                }
            }
            assert newVN.getAwsAvailabilityZone() != null;
            logger.infoV("Will create subnet in zone %s", newVN.getAwsAvailabilityZone());

            // Each subnet gets one half of the VPC CIDR
            final String[] subnetCidrs = splitCidrInHalves(cidr);
            // Create the first subnet
            try (AutocloseableFutureProgressState createFirstSubnetStep = FutureProgress.pushAutoCloseableState("Creating first Subnet")) {
                final CreateSubnetResponse csr = client.createSubnet(CreateSubnetRequest.builder().vpcId(newVN.getAwsVpcId()).availabilityZone(newVN.getAwsAvailabilityZone()).cidrBlock(subnetCidrs[0]).tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SUBNET, newVN.getCloudApplicableTags(settings))).build());
                logger.infoV("Created subnet %s", csr.subnet().subnetId());
                newVN.setAwsSubnetId(csr.subnet().subnetId());
            }

            /*
             * Create the second subnet
             */
            logger.infoV("Will create second subnet in zone %s", newVN.getAwsAvailabilityZone());
            try (AutocloseableFutureProgressState createSecondSubnetStep = FutureProgress.pushAutoCloseableState("Creating second Subnet")) {
                // The second subnet uses the same zone as the first and the other half, so the two
                // subnets together take the whole VPC block.
                final CreateSubnetResponse createSecondSubnetResponse = client.createSubnet(CreateSubnetRequest.builder().vpcId(newVN.getAwsVpcId()).availabilityZone(newVN.getAwsAvailabilityZone()).cidrBlock(subnetCidrs[1]).tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SUBNET, newVN.getCloudApplicableTags(settings))).build());
                logger.infoV("Created second subnet %s", createSecondSubnetResponse.subnet().subnetId());
                newVN.setAwsSecondSubnetId(createSecondSubnetResponse.subnet().subnetId());
            }
            
            // The progress counter is advanced to 1, 2 and 3 after the subnets, the security
            // groups and the peering steps.
            FutureProgress.updateState(1);

            final AutoCreatedSecurityGroups asg;
            try (AutocloseableFutureProgressState createSecurityGroupStep = FutureProgress.pushAutoCloseableState("Creating security group")) {
                // Security groups are chosen from input.mode, not from the record's mode, which is
                // only set to FM_MANAGED at the end of this method.
                asg = createAWSSecurityGroups(settings, tenant, newVN, input, client, newVN.getAwsVpcId(), settings.awsSettings.regionId);
            }
            FutureProgress.updateState(2);

            newVN.setAwsDefaultSecurityGroup(asg.awsDefaultSecurityGroup);
            newVN.setAwsSecurityGroups(StringUtils.join(asg.awsSecurityGroups, ","));
            // Every group of the managed network is also recorded as auto-created, so
            // deleteVirtualNetworkSecurityGroups later deletes all of them.
            newVN.setAutoCreatedAwsSecurityGroups(newVN.getAwsSecurityGroups());
            // Establish the peering connection with the FM VPC
            final String tenantAccountId = this.clientService.getTenantAccountId(AWSUtils.buildAWSAuthenticationInfo(newVN.getCloudAccountOrVirtualCloudAccount(), this.cloudCryptoService));
            logger.info("Tenant account id is " + tenantAccountId);

            final String tenantRouteTableId;
            try (AutocloseableFutureProgressState createPeeringStep = FutureProgress.pushAutoCloseableState("Creating peering")) {
                // createPeering returns the tenant-side route table id that received the peering
                // route. It returns null when detectPeering found an existing peering to reuse.
                tenantRouteTableId = createPeering(newVN, settings.awsSettings.regionId);
            }
            FutureProgress.updateState(3);

            // EGRESS_ONLY aborts the creation with NotImplementedException. Only YES adds a
            // gateway; any other value leaves the VPC without internet routing.
            switch(input.internetAccessMode){
                case EGRESS_ONLY:
                    throw new NotImplementedException("Egress only internet not implemented");
                case YES:
                    CreateInternetGatewayResponse cir = client.createInternetGateway(CreateInternetGatewayRequest.builder().tagSpecifications(AWSUtils.getTagSpecification(ResourceType.INTERNET_GATEWAY, newVN.getCloudApplicableTags(settings))).build());

                    String igwId = cir.internetGateway().internetGatewayId();
                    smartLogTail.appendLine("Attaching internet gateway...", logger, Level.INFO);
                    // The gateway is attached to the new VPC before the default route below points
                    // at it.
                    client.attachInternetGateway(AttachInternetGatewayRequest.builder().internetGatewayId(igwId).vpcId(newVN.getAwsVpcId()).build());
                    smartLogTail.replaceLastLine("Internet gateway created", logger, Level.INFO);

                    CreateRouteRequest crq = CreateRouteRequest.builder().routeTableId(tenantRouteTableId).destinationCidrBlock("0.0.0.0/0").gatewayId(igwId).build();
                    smartLogTail.appendLine("Create default route...", logger, Level.INFO);
                    client.createRoute(crq);
                    smartLogTail.replaceLastLine("Default route created", logger, Level.INFO);
            }

            newVN.setMode(VirtualNetworkMode.FM_MANAGED);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            return newVN;
        }
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, SmartLogTailBuilder smartLogTail) throws Exception {
        // A non-empty forcedID replaces the generated "vn-" id.
        final String id = StringUtils.isNotEmpty(input.forcedID) ? input.forcedID : ("vn-" + SecretKeyGenerator.generate(12));
        final Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;
        final CloudAccount cloudAccount = StringUtils.isNotEmpty(input.accountId) ?
                this.cloudAccountsService.getAccountMandatory(tenant, input.accountId) : tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        // An empty input region falls back to the configured default region, and that region is
        // used for the client, the record and the peering.
        final String region = StringUtils.isNotEmpty(input.awsRegion) ? input.awsRegion : settings.awsSettings.regionId;
        final Ec2Client client = this.clientService.getEC2Client(AWSUtils.buildAWSAccount(cloudAccount, region, this.cloudCryptoService));
        // Check the subnet and VPC exist
        final DescribeVpcsResponse dvr = client.describeVpcs(DescribeVpcsRequest.builder().vpcIds(input.awsVpcId).build());
        // The VPC and subnet must each match exactly one EC2 result; otherwise
        // IllegalArgumentException is thrown before anything is created.
        if (dvr.vpcs().size() != 1) { throw new IllegalArgumentException("VPC not found: " + input.awsVpcId); }
        final DescribeSubnetsResponse dsr = client.describeSubnets(DescribeSubnetsRequest.builder().subnetIds(input.awsSubnetId).build());
        if (dsr.subnets().size() != 1) { throw new IllegalArgumentException("Subnet not found: " + input.awsSubnetId); }
        
        // Check the second subnet, if any
        if (StringUtils.isNotEmpty(input.awsSecondSubnetId) && !input.awsSecondSubnetId.isEmpty()) {
            final DescribeSubnetsResponse dsrSecondSubnet = client.describeSubnets(DescribeSubnetsRequest.builder().subnetIds(input.awsSecondSubnetId).build());
            if (dsrSecondSubnet.subnets().size() != 1) { throw new IllegalArgumentException("Secondary subnet not found: " + input.awsSecondSubnetId); }
            
            // Verify it's not in the same availability zone
            String primarySubnetAvailabilityZone = dsr.subnets().get(0).availabilityZoneId();
            String secondarySubnetAvailabilityZone = dsrSecondSubnet.subnets().get(0).availabilityZoneId();
            // The comparison uses availabilityZoneId, the zone identifier, not the zone name
            // stored on the record below.
            if (primarySubnetAvailabilityZone.equals(secondarySubnetAvailabilityZone)){
                throw new IllegalArgumentException("Primary subnet '" + input.awsSubnetId+"' and secondary subnet '"+input.awsSecondSubnetId+"' are in the same availability zone '"+primarySubnetAvailabilityZone+"'");
            }
        }

        final VirtualNetwork newVN = new VirtualNetwork();
        newVN.setId(id);
        newVN.setTenant(tenant);
        if (StringUtils.isNotEmpty(input.accountId)) {
            newVN.setCloudAccount(cloudAccount);
        }
        newVN.setMode(input.mode);
        newVN.setLabel(input.label);
        newVN.setDescription(input.description);
        newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));
        // The managed CIDR of an unmanaged network is the VPC's cidrBlock. createPeering later
        // routes this range from the FM side through the peering.
        newVN.setManagedCidr(dvr.vpcs().get(0).cidrBlock());
        String awsDefaultSecurityGroup = null;
        String autoCreatedAwsSecurityGroups = null;
        final String awsSecurityGroups; // comma-separated list
        // With auto-creation, groups are created in the given VPC and region. Otherwise the
        // caller's group list is stored as given.
        if (input.awsAutoCreateSecurityGroups) {
            final AutoCreatedSecurityGroups asg;
            try (AutocloseableFutureProgressState createSecurityGroup = FutureProgress.pushAutoCloseableState("Creating security group")) {
                asg = createAWSSecurityGroups(settings, tenant, newVN, input, client, input.awsVpcId, region);
            }
            awsSecurityGroups = StringUtils.join(asg.awsSecurityGroups, ",");
            awsDefaultSecurityGroup = asg.awsDefaultSecurityGroup;
            // Only auto-created groups are recorded as such, so user-supplied groups stay null
            // here and are never deleted by deleteVirtualNetworkSecurityGroups.
            autoCreatedAwsSecurityGroups = awsSecurityGroups;
        } else {
            // A null list becomes an empty string, and a list such as [sg-a, sg-b] becomes
            // "sg-a,sg-b".
            awsSecurityGroups = input.awsSecurityGroups != null ? Joiner.on(",").join(input.awsSecurityGroups) : "";
        }

        FutureProgress.updateState(1);

        newVN.setAwsVpcId(input.awsVpcId);
        newVN.setAwsSubnetId(input.awsSubnetId);
        newVN.setAwsRegion(region);
        newVN.setAwsSecondSubnetId(input.awsSecondSubnetId);
        // The zone name comes from the primary subnet. The second subnet's zone is not stored.
        newVN.setAwsAvailabilityZone(dsr.subnets().get(0).availabilityZone());
        newVN.setAwsSecurityGroups(awsSecurityGroups);
        newVN.setAwsDefaultSecurityGroup(awsDefaultSecurityGroup);
        newVN.setAwsAssignPublicIP(true);  // User instances should have public IPs
        newVN.setFMVisibleURL(input.fmVisibleURL);
        newVN.setAutoCreatedAwsSecurityGroups(autoCreatedAwsSecurityGroups);

        // Peer with the FM VPC, unless the network is in the FM VPC itself
        vpc_check:
        {
            final String fmVPC = settings.awsSettings.vpcId;
            // NONE is set first, so a network inside the FM VPC leaves the labelled block with no
            // peering at all.
            newVN.setPeeringState(PeeringState.NONE);
            if (input.awsVpcId.equals(fmVPC)) { break vpc_check; }

            // With auto-creation the peering is requested and accepted by this code. Without it,
            // only an active peering made elsewhere is looked up and recorded.
            if(input.autoCreatePeerings){
                smartLogTail.appendLine("Creating peering ...", logger, Level.INFO);
                try (AutocloseableFutureProgressState createPeering = FutureProgress.pushAutoCloseableState("Creating peering")) {
                    this.createPeering(newVN, region);
                    smartLogTail.replaceLastLine("Peering created", logger, Level.INFO);
                } catch (IllegalArgumentException e) {
                    logger.warnV(e, "Peering in region '%s' could not be created", region);
                    throw e;
                } catch (Exception e) {
                    //something went wrong, warn but continue
                    smartLogTail.appendLine("Peering in region '" + region
                                + "' could not be created. As the network is unmanaged by FM, skipping it.");
                    logger.warnV(e, "Peering in region '%s' could not be created. As the network is unmanaged by FM, skipping it.", region);
                }
            }else{
                smartLogTail.appendLine("No peering auto creation, peering should be defined externally.");
                // detectPeering sets the peering id and state on the record when it finds an
                // active peering. Otherwise the state stays NONE.
                boolean detected = detectPeering(tenant, newVN, region);
                if(detected){
                    smartLogTail.appendLine("Existing peering detected");
                }else{
                    smartLogTail.appendLine("No existing peering detected");
                }
            }

        }
        FutureProgress.updateState(2);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            return newVN;
        }
    }

    @Override
    public InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        InfoMessages result = new InfoMessages();
        if(vn.getAwsPeeringConnectionId() != null && deletePeering && vn.getPeeringState() == PeeringState.INTERNAL){
            // Delete the peering (it is kept if other virtual networks still use it)
            Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", vn.getTenant().getId());
            try {
                // The region is the network's own region or the settings default. deletePeering
                // itself may leave the peering in place when other networks share it.
                deletePeering(tenant, vn, vn.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe()));
            } catch (Exception e) {
                logger.warn("Error during peering deletion", e);
                result.withWarning(FMServerCodes.WARN_PEERING_NOT_DELETED, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        InfoMessages result = new InfoMessages();
        // EXISTING_MULTITENANT_PUBLIC_IP throws. FM_MANAGED and EXISTING_MONOTENANT delete the
        // auto-created groups. Any mode not listed falls through and returns an empty result.
        switch (vn.getMode()){
            case EXISTING_MULTITENANT_PUBLIC_IP:
                throw new NotImplementedException();
            case FM_MANAGED:
            case EXISTING_MONOTENANT:
            // A blank auto-created list means no group was created by this code, so nothing is
            // deleted and no EC2 client is built.
            if (!StringUtils.isBlank(vn.getAutoCreatedAwsSecurityGroups())) {

                Ec2Client client = this.clientService.getEC2Client(AWSUtils.buildAWSAccount(vn, this.cloudCryptoService, FMApp.getFMSettingsUnsafe()));
                // Ignore not found groups
                HashSet<String> groups = new HashSet<String>(Arrays.asList(vn.getAutoCreatedAwsSecurityGroups().split(",")));
                // Filtering on group-id returns only groups that still exist. Each returned id is
                // removed from the set, so the ids left afterwards are the ones already gone.
                DescribeSecurityGroupsResponse describeResult = client.describeSecurityGroups(DescribeSecurityGroupsRequest.builder().filters(Filter.builder().name("group-id").values(groups).build()).build());
                for (SecurityGroup securityGroup : describeResult.securityGroups()) {
                    String groupId = securityGroup.groupId();
                    groups.remove(groupId);
                    try{
                        client.deleteSecurityGroup(DeleteSecurityGroupRequest.builder().groupId(groupId).build());
                    } catch (Ec2Exception e) {
                        // A 400 with InvalidGroup.NotFound, for a group gone by the time of the
                        // delete, is only logged. Any other EC2 error becomes a
                        // WARN_SECURITY_GROUP_NOT_DELETED warning, and the loop goes on with the
                        // next group.
                        if (e.statusCode() == 400 && e.awsErrorDetails().errorCode().equals("InvalidGroup.NotFound")) {
                            logger.warnV(e, "Ignoring delete operation on a non-existing security group: %s", groupId);
                        }else{
                            logger.warnV(e, "Unable to delete security group %s", groupId);
                            result.withWarning(FMServerCodes.WARN_SECURITY_GROUP_NOT_DELETED, e.awsErrorDetails().errorMessage());
                        }
                    }
                }
                // Ids that the describe call did not return are only logged, never reported as
                // warnings.
                for (String groupId : groups) {
                    logger.warnV("Ignoring delete operation on a non-existing security group: %s", groupId);
                }
            }
            break;
        }
        return result;
    }

    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        final String fmVpc = settings.awsSettings.vpcId;
        // Peering is needed whenever the network's VPC differs from the configured FM VPC. A null
        // VPC id on the record makes this call throw.
        return !vn.getAwsVpcId().equals(fmVpc);
    }

    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        // Both a null and an empty peering id map to Optional.empty().
        return StringUtils.isEmpty(vn.getAwsPeeringConnectionId()) ? Optional.empty() : Optional.of(vn.getAwsPeeringConnectionId());
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        // A new reader is built on each call. Its awsSubnetId is used by createPeering and
        // deletePeering to find the FM-side route table.
        return new AWSInstanceMetadataReader().getVirtualNetworkMetadata();
    }

    @Override
    public void validateSettings(VirtualNetwork vn, VirtualNetworkSettingsDTO dto) {

        AWSClientService.Account account = AWSUtils.buildAWSAccount(vn, cloudCryptoService, FMApp.getFMSettingsUnsafe());

        // Zone ids are checked only for the VN_SPECIFIC_CLOUD_DNS_SERVICE strategy, and each is
        // checked only when non-empty.
        if(dto.dnsStrategy == DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE){
            if(!StringUtils.isEmpty(dto.awsRoute53PublicIPZoneId)){
                awsdnsService.checkIfZoneExist(account, dto.awsRoute53PublicIPZoneId);
            }
            if(!StringUtils.isEmpty(dto.awsRoute53PrivateIPZoneId)){
                awsdnsService.checkIfZoneExist(account, dto.awsRoute53PrivateIPZoneId);
            }
        }
        
        //Check secondary subnet id only if it's not the same as the stored one (otherwise nothing to do)
        if(!StringUtils.isEmpty(dto.awsSecondSubnetId)  &&  !(dto.awsSecondSubnetId.equals(vn.getAwsSecondSubnetId()))){
            //Check if the subnet exist and is not in the same availability zone as the primary one
            Ec2Client client = this.clientService.getEC2Client(account);
            final DescribeSubnetsResponse dsrSecondSubnet = client.describeSubnets(DescribeSubnetsRequest.builder().subnetIds(dto.awsSecondSubnetId).build());
            
            // The second subnet must match exactly one EC2 result. The primary subnet from
            // dto.awsSubnetId is then read to compare zones.
            if (dsrSecondSubnet.subnets().size() != 1) { throw new IllegalArgumentException("Secondary subnet not found: " + dto.awsSecondSubnetId); }
            
            final DescribeSubnetsResponse dsr = client.describeSubnets(DescribeSubnetsRequest.builder().subnetIds(dto.awsSubnetId).build());
            
            String primarySubnetAvailabilityZone = dsr.subnets().get(0).availabilityZoneId();
            String secondarySubnetAvailabilityZone = dsrSecondSubnet.subnets().get(0).availabilityZoneId();
            // As in createUnmanagedVirtualNetwork, zone identifiers are compared, and an equal
            // pair is rejected with IllegalArgumentException.
            if (primarySubnetAvailabilityZone.equals(secondarySubnetAvailabilityZone)){
                throw new IllegalArgumentException("Primary subnet '" + dto.awsSubnetId+"' and secondary subnet '"+dto.awsSecondSubnetId+"' are in the same availability zone '"+primarySubnetAvailabilityZone+"'");
            }
        }
        
        
    }

    /**
     * Returns whether an active peering between the FM VPC and this network's VPC exists, and
     * records it on newVN when found. It starts as EXTERNAL and becomes INTERNAL if any network of
     * the tenant already holds the same peering id as INTERNAL. That keeps deletion, which only
     * acts on INTERNAL peerings, tied to peerings this code created.
     */
    private boolean detectPeering(Tenant tenant, VirtualNetwork newVN, String region){
        String peeringId = checkPeeringExist(newVN, region);
        if(StringUtils.isNotEmpty(peeringId)) {
            //Reuse an existing peering            
            logger.info("Reusing existing peering connection " + peeringId);
            //Now we run in external
            newVN.setAwsPeeringConnectionId(peeringId);
            newVN.setPeeringState(PeeringState.EXTERNAL);

            // The scan reads the tenant's networks from the database, so it only sees records
            // already persisted.
            List<VirtualNetwork> netws = VirtualNetworksService.getNetworks(tenant, this.dbService);

            for (VirtualNetwork vn : netws) {
                if (vn.getPeeringState() == PeeringState.INTERNAL && peeringId.equals(vn.getAwsPeeringConnectionId())) {
                    newVN.setPeeringState(PeeringState.INTERNAL);
                }
            }
            return true;
        }
        return false;

    }
    
    /**
     * Create peering between this new VN and the FM VPC
     */
    @Nullable
    private String createPeering(VirtualNetwork newVN, String region) throws IllegalStateException {
        // Returns the tenant-side route table id that received the peering route, or null when an
        // existing peering is reused. The order is: request from the FM side, wait for and accept
        // on the tenant side, store the id, then add one route on each side. Route table lookups
        // or route creation that fail delete the new connection before the exception leaves.
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        // The tenant's AWS account id is passed as peerOwnerId, so the request can target a VPC in
        // another account.
        final String tenantAccountId = this.clientService.getTenantAccountId(AWSUtils.buildAWSAuthenticationInfo(newVN.getCloudAccountOrVirtualCloudAccount(), this.cloudCryptoService));
        logger.info("Creating the peering on " + newVN.getId());


        // When an active peering already exists, detectPeering has stored it on the record, and no
        // connection or routes are created.
        if(detectPeering(newVN.getTenant(), newVN, region)){
            return null;
        }

        // The requesting side uses the tenant's virtual cloud account in the configured default
        // region, where the FM VPC lives.
        final Ec2Client fmClient = this.clientService.getEC2Client(AWSUtils.buildAWSAccount(newVN.getTenant().getVirtualCloudAccount(settings), settings.awsSettings.regionId, this.cloudCryptoService));
        // The accepting side uses the network's own account, or the virtual account, in the
        // network's region.
        final Ec2Client client = this.clientService.getEC2Client(AWSUtils.buildAWSAccount(newVN.getCloudAccountOrVirtualCloudAccount(), region, this.cloudCryptoService));

        final CreateVpcPeeringConnectionResponse cvpcr = fmClient.createVpcPeeringConnection(CreateVpcPeeringConnectionRequest.builder()
                .vpcId(settings.awsSettings.vpcId)
                .peerOwnerId(tenantAccountId)
                .peerRegion(region)
                .peerVpcId(newVN.getAwsVpcId())
                .tagSpecifications(AWSUtils.getTagSpecification(ResourceType.VPC_PEERING_CONNECTION, newVN.getCloudApplicableTags(settings)))
                .build()
        );

        // Up to 20 attempts with a 500 ms sleep after each Ec2Exception, so roughly 10 seconds of
        // waiting before giving up. Only Ec2Exception is retried; the two
        // IllegalArgumentExceptions below leave the method at once.
        int retry = 20;
        Ec2Exception exception = null;
        while (retry > 0) {
            try{
                DescribeVpcPeeringConnectionsResponse describeVpcPeeringConnectionsResponse = fmClient.describeVpcPeeringConnections(
                        DescribeVpcPeeringConnectionsRequest.builder()
                                .vpcPeeringConnectionIds(cvpcr.vpcPeeringConnection().vpcPeeringConnectionId())
                                .build());
                if (describeVpcPeeringConnectionsResponse.vpcPeeringConnections().isEmpty()) {
                    throw new IllegalArgumentException("Peering not found: " + cvpcr.vpcPeeringConnection().vpcPeeringConnectionId());
                }
                final VpcPeeringConnection vpcPeeringConnection = describeVpcPeeringConnectionsResponse.vpcPeeringConnections().get(0);
                // A connection whose status code is "failed" is reported with the status message,
                // not retried.
                if ("failed".equals(vpcPeeringConnection.status().codeAsString())) {
                    throw new IllegalArgumentException("Peering creation failed: " + vpcPeeringConnection.status().message());
                }
                client.acceptVpcPeeringConnection(AcceptVpcPeeringConnectionRequest.builder()
                        .vpcPeeringConnectionId(cvpcr.vpcPeeringConnection().vpcPeeringConnectionId())
                        .build());
                // On success the last exception is cleared, so the check after the loop passes.
                retry = 0;
                exception = null;
                break;
            }catch (Ec2Exception exc){
                exception = exc;
                retry--;
                try {
                    Thread.sleep(500);
                }catch(InterruptedException e){
                    // When the sleep is interrupted, the last Ec2Exception is rethrown instead of
                    // retrying.
                    throw exc;
                }
            }
        }
        // A non-null exception here means all 20 attempts failed, and the last EC2 error is logged
        // and thrown.
        if (exception != null) {
            logger.error("Fail to accept peering.", exception);
            throw exception;
        }

        // The id is stored before the route steps, because removePeeringConnection reads it from
        // the record to delete this new connection on failure.
        newVN.setAwsPeeringConnectionId(cvpcr.vpcPeeringConnection().vpcPeeringConnectionId());
        newVN.setPeeringState(PeeringState.INTERNAL);

        VirtualNetworkMetadata creationValues = this.getDefaultCreationValues(newVN.getTenant().getId());

        // Now we've waited for acceptance, add the routes to the FM VPC route table
        final RouteTable rtFMTenant = this.getRouteTable(fmClient, settings.awsSettings.vpcId, creationValues.awsSubnetId);
        
        // The FM-side table is found through the subnet from getDefaultCreationValues, and the
        // tenant-side table through the network's primary subnet. Each falls back to the VPC's
        // main table.
        final RouteTable rtTenantFm = this.getRouteTable(client, newVN.getAwsVpcId(), newVN.getAwsSubnetId());
        // avoid NPEs when no route table was found
        if (rtFMTenant == null || rtTenantFm == null) {
            // Without a route table on either side, the peering is deleted and an
            // IllegalStateException names the FM-side subnet first when both are missing.
            this.removePeeringConnection(fmClient, newVN);
            if (rtFMTenant == null) {
                throw new IllegalStateException("Subnetwork " + creationValues.awsSubnetId + " is not associated with a route table, and no main route table found.");
            }
            if (rtTenantFm == null) {
                throw new IllegalStateException("Subnetwork " + newVN.getAwsSubnetId() + " is not associated with a route table, and no main route table found.");
            }
        }

        try {
            // The FM-side route sends the network's managed CIDR through the peering.
            fmClient.createRoute(
                    CreateRouteRequest.builder()
                            .routeTableId(rtFMTenant.routeTableId())
                            .destinationCidrBlock(newVN.getManagedCidr())
                            .vpcPeeringConnectionId(cvpcr.vpcPeeringConnection().vpcPeeringConnectionId()).build());

            final String tenantRouteTableId = rtTenantFm.routeTableId();
            // The tenant-side route sends the configured FM server CIDR back through the same
            // peering.
            client.createRoute(
                    CreateRouteRequest.builder().routeTableId(tenantRouteTableId)
                            .destinationCidrBlock(settings.awsSettings.fmServerCIDR)
                            .vpcPeeringConnectionId(cvpcr.vpcPeeringConnection().vpcPeeringConnectionId()).build());

            return tenantRouteTableId;
        } catch (Exception exc) {
            // Any failure while adding routes deletes the peering connection and rethrows the
            // original exception.
            this.removePeeringConnection(fmClient, newVN);
            throw exc;
        }
    }

    /**
     * Returns the first table in the VPC with an association to the given subnet, otherwise the
     * first table marked main, otherwise null.
     */
    private @Nullable RouteTable getRouteTable(Ec2Client client, String vpcId, String subnetId) {
        final DescribeRouteTablesResponse result = client.describeRouteTables(
        		DescribeRouteTablesRequest.builder().filters(
        		        Filter.builder().name("vpc-id").values(vpcId).build()).build());
        // First look for a route table explicitly attached to the subnet
        RouteTable rt = result.routeTables().stream()
                .filter(t -> t.associations().stream().anyMatch(a -> subnetId.equals(a.subnetId())))
                .findFirst().orElse(null);
        // If we did not find it, use the main route table
        if (rt == null) {
            // main() is a Boolean that can be null, so it is checked before unboxing.
            rt = result.routeTables().stream()
                    .filter(t -> t.associations().stream().anyMatch(a -> a.main() != null && a.main()))
                    .findFirst().orElse(null);
        }
        return rt;
    }

    /**
     * Look for a peering connection that can be reused.
     */
    public String checkPeeringExist(VirtualNetwork newVN, String region) {
        // Returns the id of the first active peering, in EC2 order, whose requester is the FM VPC
        // and whose accepter is this network's VPC, or null when none matches.
        final FMSettings settings = FMApp.getFMSettingsUnsafe();
        final Ec2Client fmClient = this.clientService.getEC2Client(
                                        AWSUtils.buildAWSAccount(newVN.getTenant().getVirtualCloudAccount(settings)
                                                                , region
                                                                , this.cloudCryptoService));
        // The request has no filter, so every peering connection visible to this account in the
        // region is fetched and filtered in memory.
        final DescribeVpcPeeringConnectionsResponse cvpcr = fmClient.describeVpcPeeringConnections(DescribeVpcPeeringConnectionsRequest.builder().build());
        
        Stream<VpcPeeringConnection> connections = cvpcr.vpcPeeringConnections().stream();
        // The status code is compared ignoring case, and only "active" connections qualify.
        return connections.filter(p -> p.requesterVpcInfo().vpcId().equals(settings.awsSettings.vpcId)
        	 && p.accepterVpcInfo().vpcId().equals(newVN.getAwsVpcId())
        	 && p.status().codeAsString().equalsIgnoreCase("active"))
        	.map(p -> p.vpcPeeringConnectionId()).findFirst().orElse(null);
    }
    
    /**
     * Count how many network use the same peeringId
     */
    public long countPeering(Tenant tenant, VirtualNetwork newVN, String peeringId){
        // Counts the tenant's network records whose stored peering id equals the given one. The
        // newVN argument is not used in the query.
        return dbService.getSingleResult(Long.class, "SELECT count(*) from virtualnetwork vn where vn.tenant=?1 and vn.awsPeeringConnectionId=?2",tenant, peeringId);
    }

    /**
     * Removes both routes and then the connection, in the reverse order createPeering added them.
     * It stops early when more than one network record of the tenant carries the peering id.
     */
    private void deletePeering(Tenant tenant, VirtualNetwork dssVnet, String region){
        final FMSettings settings = FMApp.getFMSettingsUnsafe();

        long count = countPeering(tenant, dssVnet, dssVnet.getAwsPeeringConnectionId());
        // With a count of 2 or more another network still relies on the peering, so routes and
        // connection stay.
        if(count > 1){
            //Do nothing, someone else is using it
            logger.info("Peering is not deleted, as it's still in use.");
            return;
        }

        logger.info("Deleting peering for " + dssVnet.getAwsVpcId());
        final Ec2Client fmClient = this.clientService.getEC2Client(
                                        AWSUtils.buildAWSAccount(tenant.getVirtualCloudAccount(settings)
                                                                ,settings.awsSettings.regionId
                                                                , this.cloudCryptoService));
        final Ec2Client client = this.clientService.getEC2Client(
                                        AWSUtils.buildAWSAccount(dssVnet.getCloudAccountOrVirtualCloudAccount(), region, this.cloudCryptoService));

        VirtualNetworkMetadata creationValues = this.getDefaultCreationValues(tenant.getId());

        // The FM-side route to the network's CIDR and the tenant-side route to the FM server CIDR
        // mirror the two routes createPeering added.
        removeRoute(fmClient, settings.awsSettings.vpcId, creationValues.awsSubnetId, dssVnet.getManagedCidr());
    	removeRoute(client, dssVnet.getAwsVpcId(), dssVnet.getAwsSubnetId(), settings.awsSettings.fmServerCIDR);
    	removePeeringConnection(fmClient, dssVnet);
    }
    
    /**
     * Deletes the route to cidr from the subnet's table, or from the main table when the subnet
     * has none. With no table found, nothing is done.
     */
    private void removeRoute(Ec2Client client, String vpcId, String subnetId, String cidr) {
    	final RouteTable rt = getRouteTable(client, vpcId, subnetId);
    	if (rt != null) {
    		client.deleteRoute(DeleteRouteRequest.builder()
    				.routeTableId(rt.routeTableId())
    				.destinationCidrBlock(cidr).build());
    	}
    }

    private void removePeeringConnection(Ec2Client client, VirtualNetwork vn) {
        // Deletes the connection whose id is stored on the record, using whichever client the
        // caller passes.
        client.deleteVpcPeeringConnection(DeleteVpcPeeringConnectionRequest.builder()
            .vpcPeeringConnectionId(vn.getAwsPeeringConnectionId()).build());
    }

    /**
     * Collects the ids of the groups created for one network. awsSecurityGroups holds every
     * created id in creation order, and awsDefaultSecurityGroup holds the id of the last one, the
     * default-like group.
     */
    static class AutoCreatedSecurityGroups {
        List<String> awsSecurityGroups = new ArrayList<>();
        String awsDefaultSecurityGroup;
    }

    /**
     * Creates zero, one or two mode-specific groups, then always an external-connectivity group
     * and a default-like group, all in vpcId. Each group name gets a random suffix so repeated
     * creations with the same label do not reuse a name. With FM_MANAGED and SSH allowed, the list
     * holds three ids.
     */
    private AutoCreatedSecurityGroups createAWSSecurityGroups(FMSettings settings, Tenant tenant, VirtualNetwork newVN, ProtoVirtualNetworkDTO input, Ec2Client client, String vpcId, String region) {
        final AutoCreatedSecurityGroups ret = new AutoCreatedSecurityGroups();

        //First create the security groups for each mode
        switch(input.mode){
            case EXISTING_MULTITENANT_PUBLIC_IP:
                // The multitenant public-IP group links instances with the FM server's public
                // CIDR. SSH ingress from that CIDR is optional, while TCP egress on ports 0 to
                // 65535 to the same CIDR is always added.
                final String cgName = "fm-vn-" + sanitizeForSecurityGroupName(input.label)
                        + "-instances-to-fm-server-" + SecretKeyGenerator.generate(4);
                final CreateSecurityGroupResponse csgr = client.createSecurityGroup(CreateSecurityGroupRequest.builder().vpcId(vpcId)
                        .description("Security group allowing deployed instances to connect to Fleet Manager Server in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                        .groupName(cgName)
                        .tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SECURITY_GROUP, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                        .build());
                ret.awsSecurityGroups.add(csgr.groupId());
                if (input.allowIngressSSH) {
                    final IpPermission ingressPerm1 = IpPermission.builder().fromPort(22).toPort(22).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp(settings.awsSettings.fmServerPublicCIDR).build()).build();

                    client.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(csgr.groupId()).ipPermissions(ingressPerm1).build());
                }
                final IpPermission egressPerm1 = IpPermission.builder().fromPort(0).toPort(65535).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp(settings.awsSettings.fmServerPublicCIDR).build()).build();
                client.authorizeSecurityGroupEgress(AuthorizeSecurityGroupEgressRequest.builder().groupId(csgr.groupId()).ipPermissions(egressPerm1).build());
                break;
            case FM_MANAGED:
                // In FM_MANAGED mode a group is created only when SSH is allowed. Its single rule
                // opens port 22 to the private FM server CIDR, not the public one.
                if (input.allowIngressSSH) {
                    final String cgName2 = "fm-vn-" + sanitizeForSecurityGroupName(input.label)
                            + "-fm-to-instances-" + SecretKeyGenerator.generate(4);
                    final CreateSecurityGroupResponse csgr2 = client.createSecurityGroup(CreateSecurityGroupRequest.builder()
                            .vpcId(vpcId)
                            .description("Security group to authorize Fleet Manager to SSH to deployed instances in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                            .groupName(cgName2)
                            .tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SECURITY_GROUP, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                            .build());
                    ret.awsSecurityGroups.add(csgr2.groupId());
                    final IpPermission ingressPerm1 = IpPermission.builder().fromPort(22).toPort(22).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp(settings.awsSettings.fmServerCIDR).build()).build();
                    client.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(csgr2.groupId()).ipPermissions(ingressPerm1).build());
                }
                break;
        }

        //Add the security group auto created in all cases
            final String cgName = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-instances-external-connectivity-" + SecretKeyGenerator.generate(4);
            final CreateSecurityGroupResponse csgr = client.createSecurityGroup(CreateSecurityGroupRequest.builder().vpcId(vpcId)
                    .description("Security group to authorize connectivity to deployed instances on HTTP(S) and SSH ports in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                    .groupName(cgName)
                    .tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SECURITY_GROUP, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                    .build());
            ret.awsSecurityGroups.add(csgr.groupId());
            final IpPermission ingressPerm1 = IpPermission.builder().fromPort(22).toPort(22).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build();
            final IpPermission ingressPerm2 = IpPermission.builder().fromPort(80).toPort(80).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build();
            final IpPermission ingressPerm3 = IpPermission.builder().fromPort(443).toPort(443).ipProtocol("tcp").ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build();
            client.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(csgr.groupId()).ipPermissions(ingressPerm1, ingressPerm2, ingressPerm3).build());

            // The default-like group uses a 12-character random suffix instead of 4, and its id is
            // also returned separately as the default group.
            final String cgName1 = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-default-" + SecretKeyGenerator.generate(12);
            final CreateSecurityGroupResponse csgr1 = client.createSecurityGroup(CreateSecurityGroupRequest.builder().vpcId(vpcId)
                    .description("default-like security group for inter-instances communication and instances/EKS communication in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                    .groupName(cgName1)
                    .tagSpecifications(AWSUtils.getTagSpecification(ResourceType.SECURITY_GROUP, newVN.getCloudApplicableTags(FMApp.getFMSettingsUnsafe())))
                    .build());
            ret.awsDefaultSecurityGroup =  csgr1.groupId();
            ret.awsSecurityGroups.add(csgr1.groupId());
            // Pairs the default group's own id with the tenant's account id, so the ingress rule
            // below refers to the group itself.
            final UserIdGroupPair userIdGroupPair = UserIdGroupPair.builder().groupId(csgr1.groupId()).userId(this.clientService.getTenantAccountId(AWSUtils.buildAWSAuthenticationInfo(newVN.getCloudAccountOrVirtualCloudAccount(), this.cloudCryptoService))).build();

            // Protocol "-1" means every protocol and port, so instances in this group accept any
            // traffic from other members of the same group.
            final IpPermission ipPermission = IpPermission.builder().ipProtocol("-1").userIdGroupPairs(userIdGroupPair).build();
            client.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(csgr1.groupId()).ipPermissions(ipPermission).build());
        return ret;
        
    }

    /**
     * A label such as "My Net-1" becomes "My_Net_1", keeping only ASCII letters and digits.
     */
    private String sanitizeForSecurityGroupName(String input) {
        // Replace every non-alphanumeric character with an underscore
        return input.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * Splits an IPv4 CIDR block into its two halves, each one bit longer in prefix.
     */
    private static String[] splitCidrInHalves(String cidr) {
        // Splits "a.b.c.d/n" at the slash, and the new prefix is n + 1.
        final String[] parts = cidr.split("/");
        final int prefix = Integer.parseInt(parts[1]) + 1;
        long base = 0;
        for (String octet : parts[0].split("\\.")) {
            base = (base << 8) | Integer.parseInt(octet);
        }
        final String[] halves = new String[2];
        for (int i = 0; i < 2; i++) {
            final long start = base + i * (1L << (32 - prefix));
            halves[i] = ((start >> 24) & 255) + "." + ((start >> 16) & 255) + "." + ((start >> 8) & 255) + "." + (start & 255) + "/" + prefix;
        }
        return halves;
    }

    /**
     * A single static logger shared by every method and every instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.network");
}
