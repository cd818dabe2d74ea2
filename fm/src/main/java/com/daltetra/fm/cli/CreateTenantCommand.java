/*
 * Creates a new tenant on a multitenant Fleet Manager, together with a cloud account used for its
 * authentication and a default instance settings template. The ids are random strings with a
 * prefix for each kind of object. After the transaction commits, the new tenant id is exposed
 * through a public field.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.apache.commons.cli.CommandLine;

public class CreateTenantCommand extends FMInternalCLICommand {

    /**
     * Set only after a successful commit and never on the exception path, so callers can read it
     * after executeCommand returns to get the new tenant's id.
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
        // Monotenant instances must use create-single-tenant instead, whose tenant has the fixed
        // id main.
        if (FMApp.getFMSettingsUnsafe().tenancy == FMTenancy.MONOTENANT) {
            throw new IllegalStateException("This function can only be called on multitenant FM instances."
                    + " Use 'create-single-tenant' instead.");
        } 
        try (DatabaseAccessService.ReadWriteTransaction t = SpringUtils.getBean(DatabaseAccessService.class).rwTransaction()) {
            Tenant tenant = new Tenant();
            // Each id is a prefix plus a string from SecretKeyGenerator with argument 12: dt- for
            // the tenant, account- for the account and ist- for the template.
            tenant.setId("dt-" + SecretKeyGenerator.generate(12));
            tenant.setLabel("Fleet Manager Tenant");
            tenant.setDescription("This tenant is the one used by Fleet Manager.");
            CloudAccount cloudAccount = new CloudAccount();
            cloudAccount.setTenant(tenant);
            cloudAccount.setId("account-" + SecretKeyGenerator.generate(12));
            cloudAccount.setLabel("Fleet Manager Account");
            cloudAccount.setDescription("This account is the one used by Fleet Manager.");
            // The AWS authentication mode is set whatever cloud is configured.
            cloudAccount.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
            tenant.setAuthenticationFromVirtualCloudAccount(cloudAccount);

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
