/*
 * Sets up a deployment in one call. It first creates the tenant: a new one in MULTITENANT mode,
 * otherwise the single "main" tenant, optionally with tags. It then creates a user and sets its
 * password by running the create-user and set-user-password commands in turn. Each sub-command is
 * constructed directly and its executeCommand is called, bypassing execute. For that reason the
 * parent's settings are copied in by hand, and each argument array is built to match what the
 * sub-command's parseCmdArgs expects.
 */
package com.daltetra.fm.cli;

import com.daltetra.fm.model.settings.FMTenancy;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;

public class InitialSetupCommand extends FMInternalCLICommand {
    private static final String USER_ID = "USER_ID";
    private static final String PASSWORD = "PASSWORD";
    /**
     * TAGS is optional, so the command accepts two or three positional values.
     */
    private static final String[] ARG_NAMES = new String[] {USER_ID, PASSWORD, "[TAGS]"};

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
        String tenantId = "main";
        String userId = args.get(USER_ID);
        String password = args.get(PASSWORD);
        String tags = args.get("TAGS");

        if(fmSettings.tenancy == FMTenancy.MULTITENANT){
            CreateTenantCommand createTenantCommand = new CreateTenantCommand();
            createTenantCommand.fmSettings = fmSettings;
            createTenantCommand.executeCommand(null);

            // In MULTITENANT mode, the tenant id is whatever the tenant command recorded, and it
            // replaces the default "main".
            tenantId = createTenantCommand.createdTenantId;
        } else{
            CreateSingleTenantCommand createSingleTenantCommand = new CreateSingleTenantCommand();
            createSingleTenantCommand.fmSettings = fmSettings;
            if(!StringUtils.isEmpty(tags)) {
                // The tags are wrapped in a command line so the single-tenant command can read
                // them through its own parser; the leading name fills the slot that parseCmdArgs
                // removes.
                createSingleTenantCommand.executeCommand(parseAndMiniSetup(new String[] {"create-single-tenant", tags}));
            }
            else{
                createSingleTenantCommand.executeCommand(null);
            }
        }

        CreateUserCommand createUserCommand = new CreateUserCommand();
        createUserCommand.fmSettings = fmSettings;
        // parseCmdArgs takes the first argument as the command name; TENANT_ID takes one only in MULTITENANT mode.
        boolean multitenant = fmSettings.tenancy == FMTenancy.MULTITENANT;
        createUserCommand.executeCommand(parseAndMiniSetup(multitenant ? new String[] {"create-user", tenantId, userId} : new String[] {"create-user", userId}));

        SetUserPasswordCommand setUserPasswordCommand = new SetUserPasswordCommand();
        setUserPasswordCommand.fmSettings = fmSettings;
        // Example in MONOTENANT mode with user a and password p: the array is set-user-password a
        // p, and parseCmdArgs supplies TENANT_ID as main itself.
        setUserPasswordCommand.executeCommand(parseAndMiniSetup(multitenant ? new String[] {"set-user-password", tenantId, userId, password}
                : new String[] {"set-user-password", userId, password}));
        System.out.println(String.format("Initial setup of tenant:%s done with user:%s", tenantId, userId));
        return 0;
    }
}
