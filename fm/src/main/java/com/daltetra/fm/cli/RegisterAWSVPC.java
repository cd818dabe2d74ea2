/*
 * Records an existing AWS VPC as a VirtualNetwork row for a tenant, from five positional
 * arguments. It looks up the tenant and builds the entity in EXISTING_MONOTENANT mode with the
 * VPC, subnet, availability zone and peering connection ids. It persists the entity inside one
 * read-write transaction from the Spring-managed DatabaseAccessService, then prints the new id.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class RegisterAWSVPC extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"TENANT_ID", "AWS_VPC_ID", "AWS_SUBNET_ID", "AWS_AZ", "PCNX_ID"};

    @Override
    public String getUsageCommandName() {
        return "register-aws-vpc";
    }

    @Override
    public String description() {
        return "[DEV COMMAND] Manually register an already-existing and already-peered AWS VPC.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        final Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String vpcId = args.get("AWS_VPC_ID");
        String subnetId = args.get("AWS_SUBNET_ID");
        String az = args.get("AWS_AZ");
        String pcnx = args.get("PCNX_ID");

        // try-with-resources closes the transaction on every exit path; the insert is written only
        // through the explicit commit below.
        try (DatabaseAccessService.ReadWriteTransaction t = ((DatabaseAccessService) SpringUtils.getBean(DatabaseAccessService.class)).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = new VirtualNetwork();
            vn.setLabel("Virtual network " + vpcId);
            // The id is assigned here rather than by the persistence layer, so it is known before
            // persist and can be printed once the commit succeeds.
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setAwsVpcId(vpcId);
            vn.setAwsSubnetId(subnetId);
            vn.setAwsAvailabilityZone(az);
            vn.setAwsPeeringConnectionId(pcnx);

            t.getThreadEM().persist(vn);
            t.commit();

            System.out.println("New virtual network: " + vn.getId());
        }
        return 0;
    }
}
