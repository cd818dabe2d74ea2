/*
 * Registers an existing AWS VPC for a tenant as a new virtual network record. The positional
 * arguments are read through the base class parser in ARG_NAMES order, and the tenant is loaded. A
 * VirtualNetwork in EXISTING_MONOTENANT mode is then filled with the VPC, subnet, availability
 * zone and peering connection ids. It is persisted and committed inside one read-write
 * transaction, and its generated id is printed.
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
    /**
     * The order here is the order of the positional arguments; TENANT_ID is filled with "main"
     * rather than read when tenancy is MONOTENANT.
     */
    private static final String[] ARG_NAMES = new String[] {"TENANT_ID", "AWS_VPC_ID", "AWS_SUBNET_ID", "AWS_AZ", "PCNX_ID"};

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
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String vpcId = args.get("AWS_VPC_ID");
        String subnetId = args.get("AWS_SUBNET_ID");
        String secondSubnetId = args.get("AWS_SECOND_SUBNET_ID");
        String az = args.get("AWS_AZ");
        String pcnx = args.get("PCNX_ID");

        // The transaction is a try-with-resources resource, so it is closed on the return path and
        // on any exception path.
        try (DatabaseAccessService.ReadWriteTransaction t = SpringUtils.<DatabaseAccessService>getBean(DatabaseAccessService.class).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = new VirtualNetwork();
            vn.setLabel("Virtual network " + vpcId);
            // The id is built here from the "vn-" prefix and a generated key rather than by the
            // database, so it is known before persist.
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setAwsVpcId(vpcId);
            vn.setAwsSubnetId(subnetId);
            vn.setAwsSecondSubnetId(secondSubnetId);
            vn.setAwsAvailabilityZone(az);
            vn.setAwsPeeringConnectionId(pcnx);
            t.getThreadEM().persist(vn);
            // Commit comes before the print, so the id is shown only after the commit has returned
            // without throwing.
            t.commit();

            System.out.println("New virtual network: " + vn.getId());
            return 0;
        }
    }
}
