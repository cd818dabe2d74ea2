/*
 * Prints the login and display name of every user, read through one query inside a read-write
 * transaction. The result stream is printed before the transaction closes.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.apache.commons.cli.CommandLine;

public class ListUsersCommand extends FMInternalCLICommand {
    @Override
    public String getUsageCommandName() {
        return "list-users";
    }

    @Override
    public String description() {
        return "Lists the existing users.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return new String[0];
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try(DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            System.out.println();
            System.out.println("*** List of Users: ***");
            // The query has no tenant filter, so users of all tenants are listed.
            t.getThreadEM().createQuery("SELECT u FROM fmuser u", FMUser.class).getResultStream().forEach(this::print);
            System.out.println("*** End of list ***");
            System.out.println();
            return 0;
        }
    }

    private void print(FMUser user) {
        // Each user takes one line, and a null value prints as the text null.
        System.out.printf("Login: %s, Name: %s%n", user.getLogin(), user.getDisplayName());
    }
}
