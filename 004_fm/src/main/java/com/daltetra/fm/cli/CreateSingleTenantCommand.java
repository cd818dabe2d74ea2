/*
 * Creates the one tenant of a monotenant instance, with id "main", together with its default
 * instance settings template. It refuses to run on other tenancies and reads optional cloud tags
 * from a single argument. It then checks that "main" does not yet exist and persists the tenant
 * and the template in one transaction with a single commit.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class CreateSingleTenantCommand extends FMInternalCLICommand {

    private final static String[] ARG_NAMES = new String[]{"[TAGS]"};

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
        // fmSettings is set only by execute, so this check relies on execute having loaded the
        // settings before calling executeCommand.
        if (fmSettings.tenancy != FMSettings.FMTenancy.MONOTENANT) {
            throw new IllegalStateException("This function can only be called on monotenant Fleet Manager instances. " +
                    "Use 'create-tenant' command instead.\n" +
                    "You can provide tags in the form \"Tag1Key=Tag1Value;Tag2Key=Tag2Value\"");
        }

        CloudTagList ctl = null;
        // A null command line skips argument parsing entirely, which leaves the tenant without
        // tags.
        if(commandLine != null) {
            Map<String,String> args = parseCmdArgs(commandLine, ARG_NAMES);
            String tagsString = args.get("TAGS");
            if (!StringUtils.isEmpty(tagsString)) {
                // Tags are separated by semicolons, and each is split at its first '=' only, so
                // "Env=prod;Owner=a=b" gives Env→prod and Owner→a=b.
                String[] tags = tagsString.split(";");
                ctl = new CloudTagList();
                for (int i=0; i<tags.length; i++) {
                    String tag[] = tags[i].split("=",2);
                    CloudTag ct = new CloudTag(tag[0],tag[1]);
                    ctl.add(ct);
                }
            }
        }


        try(DatabaseAccessService.ReadWriteTransaction t = SpringUtils.getBean(DatabaseAccessService.class).rwTransaction()) {
            // Check that the tenant hasn't already been created
            Tenant existingTenant = t.getThreadEM().find(Tenant.class, "main");
            if (existingTenant != null) {
                throw new IllegalStateException("The tenant has already been created.");
            }
            Tenant tenant = new Tenant();
            tenant.setId("main");
            tenant.setAwsAuthenticationMode(Tenant.AWSAuthenticationMode.SAME_AS_FM);
            if(ctl != null) {
                tenant.setCloudTags(CloudTagList.toJSON(ctl));
            }
            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            // Unlike the multitenant command, this template blocks GCP project-wide keys, and the
            // tenant uses the SAME_AS_FM AWS authentication mode.
            ist.setGcpBlockProjectWideKeys(true);
            ist.setId("ist-default");
            ist.setLabel("Default template");
            ist.setTenant(tenant);

            // The tenant is persisted before the template that references it, and one commit
            // stores both.
            t.getThreadEM().persist(tenant);
            t.getThreadEM().persist(ist);
            t.commit();
            System.out.println("Created new tenant: " + tenant.getId());
            System.out.println("Created settings template: " + ist.getLabel() + " (" + ist.getId() + ")");
            return 0;
        }

    }
}
