/*
 * Sets up the one tenant of a monotenant Fleet Manager: a tenant with the fixed id main, whose
 * authentication comes from a cloud account built for the configured cloud, plus a default
 * instance settings template. Optional tags from the command line are parsed into a cloud tag list
 * and stored on the tenant as JSON. All writes happen in one read-write transaction and are
 * committed together. A second run fails because the main tenant then already exists.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

/**
 * Command to create the 'single' tenant on a monotenant instance of Fleet Manager
 *
 */
public class CreateSingleTenantCommand extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"[TAGS]"};

    @Override
    public String getUsageCommandName() {
        return "create-single-tenant";
    }

    @Override
    public String description() {
        return "Creates the single tenant object of a monotenant Fleet Manager instance";
    }

    @Override
    public int executeCommand(CommandLine commandLine) throws IOException {
        // Multitenant instances are refused before any argument parsing or database access.
        if (fmSettings.tenancy != FMTenancy.MONOTENANT) {
            throw new IllegalStateException("This function can only be called on monotenant Fleet Manager instances."
                    + " Use 'create-tenant' command instead.\nYou can provide tags in the form \"Tag1Key=Tag1Value;Tag2Key=Tag2Value\"");
        }

        CloudTagList ctl = null;
        // A null command line is accepted and simply means no tags.
        if (commandLine != null) {
            Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
            final String tagsString = args.get("TAGS");
            if (!StringUtils.isEmpty(tagsString)) {
                // Tags are separated by ';' and each one is split only at its first '=', so
                // "env=prod;path=a=b" yields env=prod and path=a=b.
                final String[] tags = tagsString.split(";");
                ctl = new CloudTagList();
                for (int i = 0; i < tags.length; i++) {
                    final String[] tag = tags[i].split("=", 2);
                    final CloudTag ct = new CloudTag(tag[0], tag[1]);
                    ctl.add(ct);
                }
            }
        }

        try (DatabaseAccessService.ReadWriteTransaction t = SpringUtils.getBean(DatabaseAccessService.class).rwTransaction()) {
            
            // Because the tenant id is fixed, this check is what stops the single tenant from
            // being created twice.
            Tenant existingTenant = t.getThreadEM().find(Tenant.class, "main");
            if (existingTenant != null) {
                throw new IllegalStateException("The tenant has already been created.");
            }

            FMSettings settings = FMApp.getFMSettingsUnsafe();

            Tenant tenant = new Tenant();
            tenant.setId("main");
            tenant.setLabel("Fleet Manager Tenant");
            tenant.setDescription("This tenant is the one used by Fleet Manager.");
            CloudAccount cloudAccount = new CloudAccount();
            cloudAccount.setId("main");
            cloudAccount.setLabel("Fleet Manager Account");
            cloudAccount.setDescription("This account is the one used by Fleet Manager.");
            cloudAccount.setTenant(tenant);
            // At most one of these branches runs. Each one selects default instance credentials,
            // and the Azure and GCP branches also copy the tenant, identity, subscription or
            // project values from the settings. Any other cloud leaves the account's
            // authentication mode unset.
            if (settings.cloud == Cloud.AWS) {
                cloudAccount.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
            }
            if (settings.cloud == Cloud.AZURE) {
                cloudAccount.setAzureAuthenticationMode(CloudAccount.AzureAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                cloudAccount.setAzureTenantId(FMApp.getFMSettingsUnsafe().azureSettings.tenantId);
                cloudAccount.setAzureManagedIdentityId(FMApp.getFMSettingsUnsafe().azureSettings.managedIdentityId);
                cloudAccount.setAzureSubscription(FMApp.getFMSettingsUnsafe().azureSettings.subscription);
            }
            if (settings.cloud == Cloud.GCP) {
                cloudAccount.setGcpAuthenticationMode(CloudAccount.GCPAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
                cloudAccount.setGcpProjectId(FMApp.getFMSettingsUnsafe().gcpSettings.projectId);
            }

            // The cloud account is handed to the tenant here and is not persisted on its own; only
            // the tenant and the template are persisted.
            tenant.setAuthenticationFromVirtualCloudAccount(cloudAccount);
            if (ctl != null) {
                tenant.setCloudTags(CloudTagList.toJSON(ctl));
            }

            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            // The default template blocks GCP project-wide keys whatever cloud is configured.
            ist.setGcpBlockProjectWideKeys(true);
            ist.setId("ist-default");
            ist.setLabel("Default template");
            ist.setTenant(tenant);

            // The tenant is persisted before the template that refers to it, and one commit writes
            // both.
            t.getThreadEM().persist(tenant);
            t.getThreadEM().persist(ist);
            t.commit();

            System.out.println("Created new tenant: " + tenant.getId());
            System.out.println("Created settings template: " + ist.getLabel() + " (" + ist.getId() + ")");

            return 0;
        }
    }
}
