/*
 * Bootstraps a fresh installation by chaining other CLI commands: it creates a tenant, then a user
 * in that tenant, then sets that user's password. The configured tenancy decides whether the
 * multi-tenant or the single-tenant creation command runs. Each sub-command is built directly and
 * handed this command's fmSettings before it runs. Later steps get their arguments as a command
 * line built by parseAndMiniSetup.
 */
package com.daltetra.fm.cli;

import com.daltetra.fm.model.settings.FMSettings;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class InitialSetupCommand extends FMInternalCLICommand {

    private static final String USER_ID = "USER_ID";
    private static final String PASSWORD = "PASSWORD";

    private static final String[] ARG_NAMES = {USER_ID, PASSWORD, "[TAGS]"};

    @Override
    public String getUsageCommandName() {
        return "initial-setup";
    }

    @Override
    public String description() {
        return "Do the initial setup by creating a new tenant, a user and set its password";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) throws Exception {
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);

        // Default tenant id, kept only on the single-tenant path; the multitenant branch
        // overwrites it with the id reported by the tenant-creation command.
        String tenantId = "main";
        String userId = args.get(USER_ID);
        String password = args.get(PASSWORD);
        String tags = args.get("TAGS");

        if (fmSettings.tenancy == FMSettings.FMTenancy.MULTITENANT) {
            CreateTenantCommand createTenantCommand = new CreateTenantCommand();
            createTenantCommand.fmSettings = fmSettings;
            createTenantCommand.executeCommand(null);
            // Read after executeCommand returns, so the id of the tenant just created flows into
            // the user and password steps below.
            tenantId = createTenantCommand.createdTenantId;
        } else {
            CreateSingleTenantCommand createSingleTenantCommand = new CreateSingleTenantCommand();
            createSingleTenantCommand.fmSettings = fmSettings;
            // StringUtils.isEmpty is true for both null and "", so tags are forwarded only when a
            // non-empty value was given; the multitenant branch never uses them.
            if (!StringUtils.isEmpty(tags)) {
                createSingleTenantCommand.executeCommand(parseAndMiniSetup(new String[]{"create-single-tenant", tags}));
            } else {
                createSingleTenantCommand.executeCommand(null);
            }
        }

        CreateUserCommand createUserCommand = new CreateUserCommand();
        createUserCommand.fmSettings = fmSettings;
        // The user must exist before the next step, because SetUserPasswordCommand throws
        // IllegalStateException when its query finds no matching user.
        createUserCommand.executeCommand(parseAndMiniSetup(new String[]{createUserCommand.getUsageCommandName(), tenantId, userId}));

        SetUserPasswordCommand setUserPasswordCommand = new SetUserPasswordCommand();
        setUserPasswordCommand.fmSettings = fmSettings;
        setUserPasswordCommand.executeCommand(parseAndMiniSetup(new String[]{setUserPasswordCommand.getUsageCommandName(), tenantId, userId, password}));

        System.out.println(String.format("Initial setup of tenant:%s done with user:%s", tenantId, userId));
        return 0;
    }
}
