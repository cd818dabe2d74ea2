/*
 * Prints every personal API key with its key id, its owning user's login and its creation date,
 * all read through one query inside a read-write transaction.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.text.DateFormat;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class ListPersonalsKeyCommand extends FMInternalCLICommand {
    @Override
    public String getUsageCommandName() {
        return "list-personal-api-keys";
    }

    @Override
    public String description() {
        return "Lists the existing Personal API Keys.";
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
            System.out.println("*** List of API Keys: ***");
            // The result stream is consumed and printed while the transaction is still open.
            t.getThreadEM().createQuery("SELECT k FROM fmpersonalapikey k", FMPersonalAPIKey.class).getResultStream().forEach(this::print);
            System.out.println("*** End of list ***");
            System.out.println();
            return 0;
        }
    }

    private void print(FMPersonalAPIKey fmPersonalAPIKey) {
        // A missing creation date prints as <not set>; otherwise the date is formatted in the
        // default locale's short date style.
        String formatedDate = Optional.ofNullable(fmPersonalAPIKey.getCreationDate())
            .map(date -> DateFormat.getDateInstance(DateFormat.SHORT).format(date))
            .orElse("<not set>");
        // The Name column shows the key id.
        System.out.printf("Name: %s, User: %s, Creation Date: %s%n", fmPersonalAPIKey.getKeyId(),
            fmPersonalAPIKey.getUser().getLogin(), formatedDate);
    }
}
