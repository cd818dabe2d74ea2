/*
 * Registers an existing GCP network for a tenant as a new VirtualNetwork record in
 * EXISTING_MONOTENANT mode. It stores the region, network, subnetwork and an optional project id.
 * Arguments come from the base class parser, and the entity is persisted and committed within one
 * read-write transaction.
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
     * The bracketed last name marks GCP_PROJECT_ID as optional and the parser strips the brackets.
     * When TENANT_ID is read from the command line, four values leave the project id out of the
     * map, and in MONOTENANT mode three values do the same; the lookup below then yields null.
     */
    private static final String[] ARG_NAMES = new String[] {"TENANT_ID", "GCP_REGION", "GCP_NETWORK", "GCP_SUBNETWORK", "[GCP_PROJECT_ID]"};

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
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String projectId = args.get("GCP_PROJECT_ID");
        String region = args.get("GCP_REGION");
        String network = args.get("GCP_NETWORK");
        String subnetwork = args.get("GCP_SUBNETWORK");

        try (DatabaseAccessService.ReadWriteTransaction t = SpringUtils.<DatabaseAccessService>getBean(DatabaseAccessService.class).rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = new VirtualNetwork();
            // The id is generated here rather than by the database, so it exists before persist
            // and is printed first; if persist or commit then throws, that id was never stored.
            vn.setId("vn-" + SecretKeyGenerator.generate(12));
            vn.setTenant(tenant);
            vn.setMode(VirtualNetwork.VirtualNetworkMode.EXISTING_MONOTENANT);
            vn.setGcpProjectId(projectId);
            vn.setGcpNetwork(network);
            vn.setGcpSubnetwork(subnetwork);
            vn.setGcpRegion(region);

            System.out.println("NEW VIRTUAL NETWORK: " + vn.getId());
            t.getThreadEM().persist(vn);
            t.commit();
            return 0;
        }
    }
}
