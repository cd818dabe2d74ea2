/*
 * Sets a new password on an existing user, found by tenant id and email address, then persists and
 * commits the change in one read-write transaction. An unknown user aborts the command with an
 * IllegalStateException, which the dispatcher turns into a stack trace and exit code 1.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class SetUserPasswordCommand extends FMInternalCLICommand {
    private static final String[] ARG_NAMES = new String[] {"TENANT_ID", "USER_ID", "PASSWORD"};

    @Override
    public String getUsageCommandName() {
        return "set-user-password";
    }

    @Override
    public String description() {
        return "Sets password for a user.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        // The value given as USER_ID is matched against the user's email address.
        String emailAddress = args.get("USER_ID");
        String password = args.get("PASSWORD");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try(DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            // The lookup goes through the service while the transaction is open, and both the
            // tenant id and the address must match for a user to be found.
            FMUser user = dbService.getSingleResult(FMUser.class, "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress=?2", tenantId, emailAddress);
            if (user == null) {
                throw new IllegalStateException(String.format("Unknown user '%s' on tenant.", emailAddress));
            }
            user.setSecurePassword(password);
            t.getThreadEM().persist(user);
            t.commit();
            System.out.println("Password updated for user " + emailAddress);
            return 0;
        }
    }
}
