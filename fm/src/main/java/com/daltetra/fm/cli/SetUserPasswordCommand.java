/*
 * Changes the password of an existing user, identified by tenant id and email address. Inside a
 * read-write transaction, a JPQL query with positional parameters fetches the user. The code then
 * sets the password through setSecurePassword and commits. InitialSetupCommand runs this right
 * after creating the user.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class SetUserPasswordCommand extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"TENANT_ID", "USER_ID", "PASSWORD"};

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

        final Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        // The USER_ID argument is matched against the user's emailAddress field, not a separate
        // identifier.
        String emailAddress = args.get("USER_ID");
        String password = args.get("PASSWORD");

        DatabaseAccessService dbService = (DatabaseAccessService) SpringUtils.getBean(DatabaseAccessService.class);
        try(DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            FMUser user = dbService.getSingleResult(FMUser.class, "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress=?2", tenantId, emailAddress);
            // A missing user aborts with an exception before any change, so commit is never
            // reached.
            if (user == null) {
                throw new IllegalStateException(String.format("Unknown user '%s' on tenant.", emailAddress));
            }
            user.setSecurePassword(password);
            // The entity came from the query; the commit that follows writes the new password.
            t.getThreadEM().persist(user);
            t.commit();
            System.out.println("Password updated for user " + emailAddress);
        }
        return 0;
    }
}
