/*
 * Adds a user, identified by email address, to an existing tenant and puts it in that tenant's
 * administrators group. If that group does not exist yet, it is created with the admin flag. The
 * tenant lookup, duplicate check, group creation and user creation all run in one read-write
 * transaction that ends in a single commit.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.collect.Sets;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class CreateUserCommand extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"TENANT_ID", "USER_ID"};

    @Override
    public String getUsageCommandName() {
        return "create-user";
    }

    @Override
    public String description() {
        return "Create a user within a tenant, and associate it with the administrators group for this tenant.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);

        String tenantId = args.get("TENANT_ID");
        String emailAddress = args.get("USER_ID");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            Tenant tenant = t.getThreadEM().find(Tenant.class, tenantId);
            if (tenant == null) {
                // A missing tenant gets a different message on monotenant instances, pointing to
                // create-single-tenant as the step that creates it.
                if (FMApp.getFMSettingsUnsafe().tenancy == FMTenancy.MONOTENANT) {
                    throw new IllegalStateException("No tenant created on this monotenant FM instance."
                            + " Create the tenant first with the 'create-single-tenant' command.");
                }
                throw new IllegalArgumentException("Invalid or unknown tenant: " + tenantId);
            }

            // Uniqueness is checked per tenant, so the same address can exist as a user on other
            // tenants.
            FMUser existingUser = dbService.getSingleResult(FMUser.class,
                    "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress = ?2", tenantId, emailAddress);
            if (existingUser != null) {
                throw new IllegalStateException(String
                        .format("User '%s' already exists on the tenant.", emailAddress));
            }

            // The group is looked up by this fixed id within the tenant, so every user created by
            // this command joins the same group.
            String groupId = "administrators";
            FMGroup group = dbService.getSingleResult(FMGroup.class,
                    "SELECT g from fmgroup g where g.tenant.id=?1 AND g.groupId = ?2", tenantId, groupId);
            // A newly created group is persisted in the same transaction, so it is committed only
            // together with the user.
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

            // The user's group set holds exactly this one group.
            user.setGroups(Sets.newHashSet(group));

            t.getThreadEM().persist(user);
            t.commit();

            System.out.println("Created new user: " + emailAddress);
            return 0;
        }

    }

}
