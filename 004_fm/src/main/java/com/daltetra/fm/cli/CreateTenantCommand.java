/*
 * On a multitenant instance, creates a new tenant with a generated id and AWS IAM role external
 * id, plus a default instance settings template. Both objects are persisted in one transaction,
 * and the new id is printed and kept in createdTenantId.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.apache.commons.cli.CommandLine;

public class CreateTenantCommand extends FMInternalCLICommand {

    /**
     * Stays null until a successful run, and is set only after the commit, so a caller can read
     * the new id once executeCommand returns.
     */
    public String createdTenantId;

    @Override
    public String getUsageCommandName() {
        return "create-tenant";
    }

    @Override
    public String description() {
        return "Creates a new tenant";
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        // Any tenancy other than MONOTENANT is accepted here.
        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            throw new IllegalStateException("This function can only be called on multitenant FM instances. Use 'create-single-tenant' instead.");
        }

        try(DatabaseAccessService.ReadWriteTransaction t = SpringUtils.getBean(DatabaseAccessService.class).rwTransaction()) {
            Tenant tenant = new Tenant();
            // No lookup of existing tenants is made. Each run creates a separate tenant from
            // freshly generated ids, with a "dt-" prefix on the tenant and "ist-" on the template.
            tenant.setId("dt-" + SecretKeyGenerator.generate(12));
            tenant.setAwsIAMRoleExternalId(SecretKeyGenerator.generate(16));
            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            ist.setId("ist-" + SecretKeyGenerator.generate(12));
            ist.setLabel("Default");
            ist.setTenant(tenant);

            t.getThreadEM().persist(tenant);
            t.getThreadEM().persist(ist);
            t.commit();
            System.out.println("Created new tenant: " + tenant.getId());
            System.out.println("Created settings template: " + ist.getLabel() + " (" + ist.getId() + ")");

            createdTenantId = tenant.getId();
            return 0;
        }

    }
}
