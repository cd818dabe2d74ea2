/*
 * Registers an existing Azure virtual network for a tenant as a new VirtualNetwork record in
 * EXISTING_MONOTENANT mode. It reads the positional arguments in ARG_NAMES order, loads the
 * tenant, and fills the resource group, vnet id and subnet fields. It then persists and commits
 * the entity inside one read-write transaction.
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
    /**
     * These names give the positional order; AZURE_RG_ID is stored as the resource group name and
     * AZURE_SUBNET_NAME as the subnet.
     */
    private static final String[] ARG_NAMES = new String[] {"TENANT_ID", "AZURE_RG_ID", "AZURE_VNET_ID", "AZURE_SUBNET_NAME"};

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
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String rg = args.get("AZURE_RG_ID");
        String vnetId = args.get("AZURE_VNET_ID");
        String subnetId = args.get("AZURE_SUBNET_NAME");
        String secondSubnetId = args.get("AZURE_SECOND_SUBNET_NAME");

        try (DatabaseAccessService.ReadWriteTransaction t = SpringUtils.<DatabaseAccessService>getBean(DatabaseAccessService.class).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = new VirtualNetwork();
            // The id is made here from the "vn-" prefix and a generated key rather than by the
            // database, which is why it can be printed before persist; if persist or commit then
            // throws, the printed id was never stored.
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setAzureVnId(vnetId);
            vn.setAzureSubnet(subnetId);
            vn.setAzureSecondSubnet(secondSubnetId);
            vn.setAzureRgName(rg);

            System.out.println("NEW VIRTUAL NETWORK: " + vn.getId());
            t.getThreadEM().persist(vn);
            t.commit();
            return 0;
        }
    }
}
