/*
 * Provisions and removes AWS network resources for the tenants' virtual networks, using the
 * tenant's EC2 client for tenant resources and the FM server's EC2 client for the FM side. Managed
 * creation builds a VPC, a subnet, security groups, a peering connection with the FM server's VPC,
 * routes in both directions and, if asked, an internet gateway. Unmanaged creation checks that a
 * given VPC and subnet exist before storing them. Both creation paths call
 * createAWSSecurityGroups, whose comma-joined group ids are stored on the VirtualNetwork and later
 * split again by deleteVirtualNetworkSecurityGroups. Database writes go through dbService
 * read/write transactions, and each path commits only after its AWS calls have returned.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.AmazonEC2;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AcceptVpcPeeringConnectionRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AttachInternetGatewayRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AuthorizeSecurityGroupEgressRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AvailabilityZone;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateInternetGatewayRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateInternetGatewayResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateRouteRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSubnetRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSubnetResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVpcPeeringConnectionRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVpcPeeringConnectionResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVpcRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVpcResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeRouteTablesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeRouteTablesResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeVpcsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeVpcsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Filter;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.IpPermission;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.IpRange;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.RouteTable;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.SecurityGroup;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Subnet;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.CloudNetworkServiceUtils;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AWSCloudNetworkService implements CloudNetworkServiceInterface {
    /**
     * Used for the tenant lookup, the CIDR search and every read/write transaction in this class.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Supplies the per-tenant EC2 client, the FM server's EC2 client and the tenant's account id,
     * which is needed for the peering owner and for the self-referencing security group rule.
     */
    @Autowired
    private AWSClientService clientService;

    @SuppressWarnings("resource")
    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
        // The same CIDR is later used for the VPC, for the subnet and for the FM-side route, so
        // the subnet covers the whole VPC.
        String cidr = CloudNetworkServiceUtils.findUniqueCIDR(dbService);
        
        // The assert only runs when assertions are enabled; otherwise a missing tenant surfaces
        // later as a null tenant.
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;
        
        // The id is "vn-" followed by SecretKeyGenerator.generate(12), and it is the key used to
        // reload the row in the second transaction.
        String id = "vn-" + SecretKeyGenerator.generate(12);
        
        // Persist the virtual network first, in its own transaction
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The first transaction stores only the id, CIDR, cloud tags and tenant, and commits
            // before any AWS call is made.
            VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(id);
            newVN.setManagedCidr(cidr);
            newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));
            newVN.setTenant(tenant);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
        }

        // Create the network by itself
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // The row saved above is reloaded inside the second transaction; every AWS id found
            // below is set on this instance, and commit is only reached after all the AWS calls
            // have returned.
            VirtualNetwork newVN = dbService.getThreadEM().find(VirtualNetwork.class, id);

            // Label and description are set only in this second transaction, not in the first one.
            newVN.setLabel(input.label);
            newVN.setDescription(input.description);
           
            // Go look into AWS
            AmazonEC2 client = clientService.getCustomerEC2Client(tenant);
            
            // create the VPC
            CreateVpcRequest cvq = new CreateVpcRequest().withCidrBlock(cidr);
            // The VPC id from the result is the anchor for the subnet, the security groups, the
            // peering request and the tenant route table lookup.
            CreateVpcResult result = client.createVpc(cvq);
            
            newVN.setAwsVpcId(result.getVpc().getVpcId());
            
            // find the availability zone for the subnet
            DescribeAvailabilityZonesResult azs = client.describeAvailabilityZones();
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            // The first zone whose region name equals the configured regionId is taken; if none
            // matches, the zone stays null.
            for (AvailabilityZone az : azs.getAvailabilityZones()) {
                if (az.getRegionName().equals(settings.awsSettings.regionId)) {
                    newVN.setAwsAvailabilityZone(az.getZoneName());
                    break;
                }
            }
            assert newVN.getAwsAvailabilityZone() != null;
            
            logger.infoV("Will create subnet in zone %s", newVN.getAwsAvailabilityZone());
            
            // Create the subnet
            CreateSubnetRequest csq = new CreateSubnetRequest().withVpcId(newVN.getAwsVpcId())
                    .withAvailabilityZone(newVN.getAwsAvailabilityZone()).withCidrBlock(cidr);
            // The subnet is created in the chosen zone with the full VPC CIDR.
            CreateSubnetResult csr = client.createSubnet(csq);
            logger.infoV("Created subnet %s", csr.getSubnet().getSubnetId());
            
            newVN.setAwsSubnetId(csr.getSubnet().getSubnetId());
            
            // create the security groups of the virtual network
            AutoCreatedSecurityGroups asg = createAWSSecurityGroups(settings, tenant, newVN, input, client, newVN.getAwsVpcId());
            newVN.setAwsDefaultSecurityGroup(asg.awsDefaultSecurityGroup);
            // The ids are joined with commas, for example "sg-a,sg-b,sg-c";
            // deleteVirtualNetworkSecurityGroups splits this same format.
            newVN.setAwsSecurityGroups(StringUtils.join(asg.awsSecurityGroups, ","));
            // Every group is marked as auto-created, which lets deleteVirtualNetworkSecurityGroups
            // remove all of them later.
            newVN.setAutoCreatedAwsSecurityGroups(newVN.getAwsSecurityGroups());

            // Get the tenant's account id, needed as peer owner of the VPC peering request
            String tenantAccountId = clientService.getTenantAccountId(tenant);
            logger.info("Tenant account id is " + tenantAccountId);
            
            // Create the VPC peering request
            AmazonEC2 fmClient = clientService.getFMEC2Client();
            
            // The request is sent by the FM client from the FM server's VPC toward the tenant's
            // VPC in the tenant's account.
            CreateVpcPeeringConnectionRequest cvpcq = new CreateVpcPeeringConnectionRequest() 
                .withVpcId(settings.awsSettings.vpcId)
                .withPeerOwnerId(tenantAccountId)
                .withPeerVpcId(newVN.getAwsVpcId());
            
            CreateVpcPeeringConnectionResult cvpcr = fmClient.createVpcPeeringConnection(cvpcq);
            
            // Accept VPC peering request in the tenant's VPC
            AcceptVpcPeeringConnectionRequest avpcq = new AcceptVpcPeeringConnectionRequest();
            // The tenant's client accepts the connection, using the id returned by the create
            // call, so the create must come first.
            avpcq.setVpcPeeringConnectionId(cvpcr.getVpcPeeringConnection().getVpcPeeringConnectionId());
            client.acceptVpcPeeringConnection(avpcq);
            newVN.setAwsPeeringConnectionId(cvpcr.getVpcPeeringConnection().getVpcPeeringConnectionId());
            
            // Add routing rule in the fm Server's VPC
            
            // Go fetch route table
            // TODO: that would break in large FM networking setups ...
            // TODO:  we can do no more than just find a route table for our VPC, in the hope that we send that command
            // TODO:  to the correct route table
            DescribeRouteTablesRequest drtq = new DescribeRouteTablesRequest();
            // The route table is looked up by the FM VPC id, and only the first one returned
            // receives the route.
            drtq.withFilters(new Filter().withName("vpc-id").withValues(settings.awsSettings.vpcId));
            DescribeRouteTablesResult drtr = fmClient.describeRouteTables(drtq);
            assert drtr.getRouteTables().size() == 1;

            // add route
            String fmRouteTableId = drtr.getRouteTables().get(0).getRouteTableId();
            // The route sends traffic for the new network's CIDR through the peering connection,
            // for example from the FM VPC to 10.x.y.0/24 when that is the managed CIDR.
            CreateRouteRequest crq = new CreateRouteRequest()
                    .withRouteTableId(fmRouteTableId)
                    .withDestinationCidrBlock(newVN.getManagedCidr())
                    .withVpcPeeringConnectionId(cvpcr.getVpcPeeringConnection().getVpcPeeringConnectionId());
            fmClient.createRoute(crq);

            // The id is kept outside the block below because the internet route in the YES case
            // uses the same table.
            String tenantRouteTableId = null;

            // Add route to FM in the tenant's VPC
            {
                // Go fetch route table
                DescribeRouteTablesRequest drtq1 = new DescribeRouteTablesRequest();
                // The VPC was just created, so the lookup returns its route table; the route added
                // there sends traffic for fmServerCIDR back through the same peering connection.
                drtq1.withFilters(new Filter().withName("vpc-id").withValues(newVN.getAwsVpcId()));
                DescribeRouteTablesResult drtr1 = client.describeRouteTables(drtq1);
                assert drtr1.getRouteTables().size() == 1;

                // add route
                tenantRouteTableId = drtr1.getRouteTables().get(0).getRouteTableId();
                CreateRouteRequest crq1 = new CreateRouteRequest()
                        .withRouteTableId(tenantRouteTableId)
                        .withDestinationCidrBlock(settings.awsSettings.fmServerCIDR)
                        .withVpcPeeringConnectionId(cvpcr.getVpcPeeringConnection().getVpcPeeringConnectionId());
                client.createRoute(crq1);
            }

            
            // Now, configure internet access if needed
            switch (input.internetAccessMode) {
            case EGRESS_ONLY:
                throw new NotImplementedException("Egress only internet not implemented");
            case YES:
                // Create an internet gateway, attach it to the tenant's VPC and route to it
                CreateInternetGatewayRequest ciq = new CreateInternetGatewayRequest();
                CreateInternetGatewayResult cir = client.createInternetGateway(ciq);
                String igwId = cir.getInternetGateway().getInternetGatewayId();
                client.attachInternetGateway(new AttachInternetGatewayRequest()
                        .withInternetGatewayId(igwId).withVpcId(newVN.getAwsVpcId()));
                CreateRouteRequest crq2 = new CreateRouteRequest()
                        .withRouteTableId(tenantRouteTableId)
                        .withDestinationCidrBlock("0.0.0.0/0")
                        .withGatewayId(igwId);
                client.createRoute(crq2);
                break;
            default:
            }
            
            // The mode is set to FM_MANAGED whatever input.mode was.
            newVN.setMode(VirtualNetwork.VirtualNetworkMode.FM_MANAGED);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            
            return newVN;
        }
        
    }

    /**
     * Registers an existing VPC and subnet as a virtual network not managed by Fleet Manager.
     */
    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
        // The assert only guards against a missing tenant when assertions are enabled.
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert tenant != null;
        
        // A forcedID, when present, is used as the id as it stands; otherwise an id is generated
        // as in managed creation.
        String id = input.forcedID != null ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12);

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        AmazonEC2 client = clientService.getCustomerEC2Client(tenant);

        // some sanity checks before creating this unmanaged virtual network
        
        // check existence of the VPC
        DescribeVpcsRequest dvq = new DescribeVpcsRequest().withVpcIds(input.awsVpcId);
        // Anything other than exactly one VPC for the given id is rejected with
        // IllegalArgumentException before anything is created or stored.
        DescribeVpcsResult dvr = client.describeVpcs(dvq);
        if(dvr.getVpcs().size() != 1) {
            throw new IllegalArgumentException("VPC not found: " + input.awsVpcId);
        }

        // check existence of the subnet
        DescribeSubnetsRequest dsq = new DescribeSubnetsRequest().withSubnetIds(input.awsSubnetId);
        DescribeSubnetsResult dsr = client.describeSubnets(dsq);
        // The subnet description is kept, because its availability zone is copied onto the virtual
        // network below.
        if(dsr.getSubnets().size() != 1) {
            throw new IllegalArgumentException("Subnet not found: " + input.awsSubnetId);
        }

        // This entity is built before the transaction so that createAWSSecurityGroups can read its
        // fields for tagging, even though it is not yet persisted.
        VirtualNetwork newVN = new VirtualNetwork();
        newVN.setId(id);
        newVN.setTenant(tenant);
        newVN.setMode(input.mode);
        newVN.setLabel(input.label);
        newVN.setDescription(input.description);
        newVN.setCloudTags(CloudTagList.toJSON(input.cloudTags));
        String awsDefaultSecurityGroup = null;
        String autoCreatedAwsSecurityGroups = null;
        String awsSecurityGroups;
        // With auto-creation, the created ids become both the used groups and the auto-created
        // groups, and the default group is recorded.
        if(input.awsAutoCreateSecurityGroups) {
            // done outside of the r/w transaction, as it can take a while
            AutoCreatedSecurityGroups asg = createAWSSecurityGroups(settings, tenant, newVN, input, client, input.awsVpcId);
            awsSecurityGroups = StringUtils.join(asg.awsSecurityGroups, ",");
            awsDefaultSecurityGroup = asg.awsDefaultSecurityGroup;
            autoCreatedAwsSecurityGroups = awsSecurityGroups;
        } else {
            // Without auto-creation, the caller's groups are joined with commas, or an empty
            // string is used when none are given; the auto-created field stays null.
            awsSecurityGroups = input.awsSecurityGroups != null ? Joiner.on(',').join(input.awsSecurityGroups) : "";
        }
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            newVN.setAwsVpcId(input.awsVpcId);
            newVN.setAwsSubnetId(input.awsSubnetId);
            // The zone comes from the existing subnet rather than from the region settings used in
            // managed creation.
            newVN.setAwsAvailabilityZone(dsr.getSubnets().get(0).getAvailabilityZone());
            newVN.setAwsSecurityGroups(awsSecurityGroups);
            newVN.setAwsDefaultSecurityGroup(awsDefaultSecurityGroup);
            newVN.setAwsAssignPublicIP(true);
            // A null value here means deleteVirtualNetworkSecurityGroups will delete nothing for
            // this network.
            newVN.setAutoCreatedAwsSecurityGroups(autoCreatedAwsSecurityGroups);
            rwt.getThreadEM().persist(newVN);
            rwt.commit();
            return newVN;
        }
    }
    
    
    /** 
     * Deletes the security groups associated with the VN if any were auto-created.
     * The security groups are expected to not be used by any other resources.
     */
    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        // Warnings are collected in this result instead of being thrown, so one failed delete does
        // not stop the others.
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();
        switch (vn.getMode()) {
            // This mode is rejected even when groups were auto-created for it.
            case EXISTING_MULTITENANT_PUBLIC_IP:
                throw new NotImplementedException();
            case FM_MANAGED:
            case EXISTING_MONOTENANT:
                // nothing to delete if no security groups were auto-created
                if (StringUtils.isNotBlank(vn.getAutoCreatedAwsSecurityGroups())) {
                    AmazonEC2 client = clientService.getCustomerEC2Client(vn.getTenant());
                    // Splitting on commas and loading a set drops duplicate ids; the set also
                    // tracks which ids are still unaccounted for.
                    HashSet<String> groups = new HashSet<>(Arrays.asList(vn.getAutoCreatedAwsSecurityGroups().split(",")));
                    // The security groups may no longer exist, so look them up first
                    DescribeSecurityGroupsResult describeResult = client.describeSecurityGroups(new DescribeSecurityGroupsRequest().withFilters(new Filter().withName("group-id").withValues(groups)));
                    for (SecurityGroup sg : describeResult.getSecurityGroups()) {
                        String groupId = sg.getGroupId();
                        // Removing each found id leaves in the set only the groups the describe
                        // call did not return.
                        groups.remove(groupId);
                        try {
                            client.deleteSecurityGroup(new DeleteSecurityGroupRequest().withGroupId(groupId));
                        } catch (AmazonEC2Exception e) {
                            // A group that vanished between describe and delete only produces a
                            // log line and adds no warning to the result.
                            if (e.getStatusCode() == 400 && e.getErrorCode().equals("InvalidGroup.NotFound")) {
                                // non fatal..
                                logger.warnV(e, "Ignoring delete operation on a non-existing security group: %s", groupId);
                                continue;
                            }
                            logger.warnV(e, "Unable to delete security group %s", groupId);
                            // Any other failure, for example a group still in use, adds a warning
                            // with the EC2 error message, and the loop goes on to the next group.
                            result.withWarning(FMServerCodes.WARN_SECURITY_GROUP_NOT_DELETED, e.getErrorMessage());
                        }                        
                    }
                    // groups left in the set were not found, report about them (if any)
                    for (String groupId : groups) {
                        // Missing groups are only logged and are not reported in the returned
                        // messages.
                        logger.warnV("Ignoring delete operation on a non-existing security group: %s", groupId);
                    }
                }
                break;
        }
        return result;
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenantId) {
        // The tenantId argument is not used; the values come from the instance metadata that
        // AWSInstanceMetadataReader reads.
        return new AWSInstanceMetadataReader().getVirtualNetworkMetadata();
    }

    /**
     * Holds the ids in creation order; the default group id is stored on its own and is also the
     * last entry of the list.
     */
    static class AutoCreatedSecurityGroups {
        List<String> awsSecurityGroups = new ArrayList<>();
        String awsDefaultSecurityGroup;
    }

    /**
     * Creates a mode-specific group, then an external-access group, then a default-like group, and
     * tags them all. FM_MANAGED with SSH and EXISTING_MULTITENANT_PUBLIC_IP give three groups;
     * FM_MANAGED without SSH and EXISTING_MONOTENANT give two. newVN is only read here, to build
     * the tags.
     */
    private AutoCreatedSecurityGroups createAWSSecurityGroups(FMSettings settings, Tenant tenant, VirtualNetwork newVN, ProtoVirtualNetworkDTO input, AmazonEC2 client, String vpcId) {
        
        AutoCreatedSecurityGroups ret = new AutoCreatedSecurityGroups();
        
        // First, a security group between FM instance and VN
        switch (input.mode) {
        case EXISTING_MULTITENANT_PUBLIC_IP:
            {
                // in this mode, the instances connect to FM via its public IP
                String cgName = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-instances-to-fm-server-" + SecretKeyGenerator.generate(4);
                CreateSecurityGroupRequest csgq = new CreateSecurityGroupRequest()
                        .withVpcId(vpcId)
                        .withDescription("Security group allowing deployed instances to connect to Fleet Manager Server in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                        .withDescription("DSS instances to Fleet Manager server")
                        .withGroupName(cgName);
                CreateSecurityGroupResult csgr = client.createSecurityGroup(csgq);
                ret.awsSecurityGroups.add(csgr.getGroupId());
                
                // Ingress from FM is allowed in SSH if requested
                if (input.allowIngressSSH) {
                    // SSH on port 22 is allowed only from the FM server's public CIDR, because in
                    // this mode the traffic does not come through peering.
                    IpPermission ingressPerm1 = new IpPermission().withFromPort(22).withToPort(22).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp(settings.awsSettings.fmServerPublicCIDR));
                    client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                            .withGroupId(csgr.getGroupId()).withIpPermissions(ingressPerm1));
                }               
                // Egress from newly created instances: they are allowed to go to FM on any TCP port
                IpPermission egressPerm1 = new IpPermission().withFromPort(0).withToPort(65535).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp(settings.awsSettings.fmServerPublicCIDR));
                client.authorizeSecurityGroupEgress(new AuthorizeSecurityGroupEgressRequest()
                        .withGroupId(csgr.getGroupId()).withIpPermissions(egressPerm1));
                
            }
            break;
        case FM_MANAGED:
            // in FM_MANAGED mode, we allow SSH access from FM to the instances
            if (input.allowIngressSSH) {
                // This group is only created when SSH is requested, so without SSH the mode adds
                // no group at all.
                String cgName = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-fm-to-instances-" + SecretKeyGenerator.generate(4);
                CreateSecurityGroupRequest csgq = new CreateSecurityGroupRequest()
                        .withVpcId(vpcId)
                        .withDescription("Security group to authorize Fleet Manager to SSH to deployed instances in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                        .withGroupName(cgName);
                CreateSecurityGroupResult csgr = client.createSecurityGroup(csgq);
                ret.awsSecurityGroups.add(csgr.getGroupId());
                
                // Ingress from FM is allowed in SSH
                IpPermission ingressPerm1 = new IpPermission().withFromPort(22).withToPort(22).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp(settings.awsSettings.fmServerCIDR));
                client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                        .withGroupId(csgr.getGroupId()).withIpPermissions(ingressPerm1));
            }
            break;
        case EXISTING_MONOTENANT:
            // NOP
            break;
        }
        
        // Allow the DSS instances to be reached from the outside
      
        String cgName = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-instances-external-connectivity-" + SecretKeyGenerator.generate(4);
        CreateSecurityGroupRequest csgq = new CreateSecurityGroupRequest()
                .withVpcId(vpcId)
                .withDescription("Security group to authorize connectivity to deployed instances on HTTP(S) and SSH ports in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                .withGroupName(cgName);
        CreateSecurityGroupResult csgr = client.createSecurityGroup(csgq);
        ret.awsSecurityGroups.add(csgr.getGroupId());
        
        {
            // Ports 22, 80 and 443 are opened over TCP to any IPv4 address and sent in a single
            // ingress request.
            IpPermission ingressPerm1 = new IpPermission().withFromPort(22).withToPort(22).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp("0.0.0.0/0"));
            IpPermission ingressPerm2 = new IpPermission().withFromPort(80).withToPort(80).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp("0.0.0.0/0"));
            IpPermission ingressPerm3 = new IpPermission().withFromPort(443).withToPort(443).withIpProtocol("tcp").withIpv4Ranges(new IpRange().withCidrIp("0.0.0.0/0"));
            client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                    .withGroupId(csgr.getGroupId()).withIpPermissions(ingressPerm1, ingressPerm2, ingressPerm3));
        }
           
        // Finally create a "default" security group that allows communication between instances of the same
        // group. This makes it possible for instances to communicate between them and to the EKS cluster
        // (see https://docs.aws.amazon.com/eks/latest/userguide/sec-group-reqs.html). It's about the same
        // as the "default" security group created when creating a VPC (see the note in https://docs.aws.amazon.com/vpc/latest/userguide/VPC_SecurityGroup.html)
        // That group also authorizes all outbound traffic in its egress rules, so we don't need to modify
        // egress rules.
        
        String cgName1 = "fm-vn-" + sanitizeForSecurityGroupName(input.label) + "-default-" + SecretKeyGenerator.generate(12);
        CreateSecurityGroupRequest csgq1 = new CreateSecurityGroupRequest()
                .withVpcId(vpcId)
                .withDescription("default-like security group for inter-instances communication and instances/EKS communication in Fleet Manager Virtual Network " + sanitizeForSecurityGroupName(input.label))
                .withGroupName(cgName1);
        CreateSecurityGroupResult csgr1 = client.createSecurityGroup(csgq1);
        // The default group is set apart for setAwsDefaultSecurityGroup and is also added to the
        // common list that gets tagged and stored.
        ret.awsDefaultSecurityGroup = csgr1.getGroupId();
        ret.awsSecurityGroups.add(csgr1.getGroupId());
        
        // The rule references the group itself, owned by the tenant's account, so any instance in
        // the group accepts traffic from every other member.
        UserIdGroupPair userIdGroupPair = new UserIdGroupPair().withGroupId(csgr1.getGroupId()).withUserId(clientService.getTenantAccountId(tenant));
        // Protocol "-1" means all protocols and ports, so no port range is set.
        IpPermission ipPermission = new IpPermission().withIpProtocol("-1").withUserIdGroupPairs(userIdGroupPair);
        client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
                .withGroupId(csgr1.getGroupId()).withIpPermissions(ipPermission));
        
        // tag the security groups for identification
        CreateTagsRequest ctr = new CreateTagsRequest();
        // The tags are scoped to newVN; in the unmanaged path that entity has an id, label and
        // tags but is not yet saved.
        ctr.withTags(AWSUtils.getVirtualNetworkScopedTagsForResource(newVN, ResourceType.SecurityGroup, null, null).getTags());
        ctr.withResources(ret.awsSecurityGroups);
        // A tagging failure is only logged, and the created group ids are still returned and
        // stored.
        try {
           client.createTags(ctr);
        } catch (Exception e) {
           logger.warn("Tagging auto-created security groups failed", e);
        }
        
        return ret;
    }
    
    /**
     * Every character outside ASCII letters and digits becomes an underscore, for example
     * "prod-net 1" gives "prod_net_1"; a null label throws NullPointerException.
     */
    private String sanitizeForSecurityGroupName(String input) {
        return input.replaceAll("[^A-Za-z0-9]", "_");
    }
        
    
    /**
     * A static logger shared by every instance, used for the subnet, account id, security group
     * and tagging messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.network");
}
