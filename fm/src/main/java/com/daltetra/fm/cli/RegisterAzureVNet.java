/*
 * Azure counterpart of the manual network registration. It stores an existing VNet as an
 * EXISTING_MONOTENANT VirtualNetwork for a tenant, keyed by resource group, VNet id and subnet
 * name. Tenant lookup, entity construction and insert all run in one read-write transaction from
 * the Spring-managed DatabaseAccessService.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class RegisterAzureVNet extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"TENANT_ID", "AZURE_RG_ID", "AZURE_VNET_ID", "AZURE_SUBNET_NAME"};

    @Override
    public String getUsageCommandName() {
        return "register-azure-vnet";
    }

    @Override
    public String description() {
        return "[DEV COMMAND] Manually register an already-existing and already-peered AZURE VNET";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        final Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String rg = args.get("AZURE_RG_ID");
        String vnetId = args.get("AZURE_VNET_ID");
        String subnetId = args.get("AZURE_SUBNET_NAME");

        try (DatabaseAccessService.ReadWriteTransaction t = ((DatabaseAccessService) SpringUtils.getBean(DatabaseAccessService.class)).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            // Unlike the AWS variant, this entity gets no label.
            VirtualNetwork vn = new VirtualNetwork();
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setAzureVnId(vnetId);
            vn.setAzureSubnet(subnetId);
            vn.setAzureRgName(rg);

            // The id is printed before persist and commit, so it appears on the console even if
            // either later step throws.
            System.out.println("NEW VIRTUAL NETWORK: " + vn.getId());

            t.getThreadEM().persist(vn);
            // The row is written to the database only through this commit.
            t.commit();
        }
        return 0;
    }
}
