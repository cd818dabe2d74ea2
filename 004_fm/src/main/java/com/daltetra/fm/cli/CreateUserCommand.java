/*
 * Adds a user, identified by email, to a tenant and puts it in that tenant's "administrators"
 * group. Inside one read-write transaction it checks that the tenant exists and that the email is
 * not yet used there. It then finds or creates the administrators group, persists the user with
 * that single group and commits.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.collect.Sets;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class CreateUserCommand extends FMInternalCLICommand {
    public CreateUserCommand() {
    }

    public String getUsageCommandName() {
        return "create-user";
    }

    public String description() {
        return "Create a user within a tenant, and associate it with the administrators group for this tenant.";
    }

    private static final String[] ARG_NAMES = new String[]{"TENANT_ID", "USER_ID"};

    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    public int executeCommand(CommandLine commandLine) {
        Map<String,String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String emailAddress = args.get("USER_ID");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try(DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            if (tenant == null) {
                // In monotenant mode the tenant id always comes from parseCmdArgs as "main", so a
                // missing tenant there means create-single-tenant has not run yet. On other
                // instances it means the given id is wrong.
                if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
                    throw new IllegalStateException("No tenant created on this monotenant FM instance. Create the tenant first with the 'create-single-tenant' command.");
                } else {
                    throw new IllegalArgumentException("Invalid or unknown tenant: " + tenantId);
                }
            }

            FMUser existingUser = dbService.getSingleResult(
                    FMUser.class,
                    "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress = ?2",
                    tenantId, emailAddress);
            // Duplicate emails are rejected per tenant only: the query filters on tenant id, so
            // the same email may exist on another tenant.
            if (existingUser != null) {
                throw new IllegalStateException(String.format("User '%s' already exists on the tenant.", emailAddress));
            }

            String groupId = "administrators";
            FMGroup group = dbService.getSingleResult(
                    FMGroup.class,
                    "SELECT g from fmgroup g where g.tenant.id=?1 AND g.groupId = ?2",
                    tenantId, groupId
            );
            // The group is created on first use with admin set. The first user of a tenant
            // therefore brings the group into being, and later users join the same group.
            if (group == null) {
                group = new FMGroup();
                group.setTenant(tenant);
                group.setGroupId(groupId);
                group.setAdmin(true);
                t.getThreadEM().persist(group);
            }

            FMUser user = new FMUser();
            user.setTenant(tenant);
            user.setEmailAddress(emailAddress);
            // The new user belongs to exactly this one group.
            user.setGroups(Sets.newHashSet(group));
            t.getThreadEM().persist(user);
            // The group, when new, and the user are persisted in the same transaction and stored
            // by this single commit.
            t.commit();

            System.out.println("Created new user: " + emailAddress);
            return 0;
        }

    }
}
