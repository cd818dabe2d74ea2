/*
 * Deletes a personal API key found by its name, which is the key entity's primary key, inside one
 * read-write transaction. An unknown name throws and nothing is removed.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class DeletePersonalKeyCommand extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"KEY_NAME"};

    @Override
    public String getUsageCommandName() {
        return "delete-personal-api-key";
    }

    @Override
    public String description() {
        return "Deletes a personal API key.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String keyName = args.get("KEY_NAME");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            
            // The name looked up here is the value the create commands store with setKeyId.
            FMPersonalAPIKey apiKey = Optional.ofNullable(t.getThreadEM().find(FMPersonalAPIKey.class, keyName))
                    .orElseThrow(() -> new IllegalStateException(String.format("API Key with name '%s' does not exist.", keyName)));
            
            t.getThreadEM().remove(apiKey);

            t.commit();

            System.out.println("API Key deleted.");
        }

        // This line is reached only after the commit; failures leave the method by exception
        // rather than through a nonzero exit code.
        return 0;
    }

}
