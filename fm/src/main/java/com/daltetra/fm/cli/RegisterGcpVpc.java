/*
 * Registers an existing GCP VPC network as an EXISTING_MONOTENANT VirtualNetwork owned by a
 * tenant. It stores the region, network, subnetwork and a project id. Tenant lookup, entity
 * creation and insert share one read-write transaction from the Spring-managed
 * DatabaseAccessService.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class RegisterGcpVpc extends FMInternalCLICommand {

    /**
     * GCP_PROJECT_ID is listed in brackets but read below under the plain key; if the map has no
     * entry for it, Map.get yields null and setGcpProjectId receives null.
     */
    private static final String[] ARG_NAMES = {"TENANT_ID", "GCP_REGION", "GCP_NETWORK", "GCP_SUBNETWORK", "[GCP_PROJECT_ID]"};

    @Override
    public String getUsageCommandName() {
        return "register-gcp-vpc";
    }

    @Override
    public String description() {
        return "[DEV COMMAND] Manually register an already-existing and already-peered GCP VPC";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        final Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String projectId = args.get("GCP_PROJECT_ID");
        String region = args.get("GCP_REGION");
        String network = args.get("GCP_NETWORK");
        String subnetwork = args.get("GCP_SUBNETWORK");

        try (DatabaseAccessService.ReadWriteTransaction t = ((DatabaseAccessService) SpringUtils.getBean(DatabaseAccessService.class)).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = new VirtualNetwork();
            // The id is generated here, not by the persistence layer, so it can be printed before
            // the entity is persisted.
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setGcpProjectId(projectId);
            vn.setGcpNetwork(network);
            vn.setGcpSubnetwork(subnetwork);
            vn.setGcpRegion(region);

            System.out.println("NEW VIRTUAL NETWORK: " + vn.getId());

            t.getThreadEM().persist(vn);
            // Commit makes the insert durable; try-with-resources then closes the transaction.
            t.commit();
        }
        return 0;
    }
}
