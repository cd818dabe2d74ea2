/*
 * Creates a personal API key whose name is chosen by the caller and binds it to a user found by
 * tenant id and email address. In one read-write transaction it rejects a name that is already
 * taken, looks up the user, stores only a hash of a freshly generated secret and commits. The
 * plain secret is then printed and, if requested, written to a file through ApiKeyFileWriter.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.util.SecureKeyGenerator;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class CreateNamedPersonalKeyCommand extends FMInternalCLICommand {

    /**
     * OUTPUT_FILENAME is bracketed as optional, and executeCommand treats a null value as no file
     * requested.
     */
    private static final String[] ARG_NAMES = {"TENANT_ID", "USER_ID", "KEY_NAME", "[OUTPUT_FILENAME]"};

    @Override
    public String getUsageCommandName() {
        return "create-named-personal-api-key";
    }

    @Override
    public String description() {
        return "Create a named personal API key for a user.\n" 
            + "If OUTPUT_FILENAME is provided, the details of the API key are written as JSON into this file.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        Map<String, String> args = parseCmdArgs(commandLine, ARG_NAMES);

        String tenantId = args.get("TENANT_ID");
        String login = args.get("USER_ID");
        String keyName = args.get("KEY_NAME");
        String outputFileName = args.get("OUTPUT_FILENAME");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {

            // The name check runs before the user lookup, so a taken name is reported even when
            // the user is unknown.
            if (isKeyNameAlreadyUsed(t, keyName)) {
                throw new IllegalStateException(String.format("Key name '%s' already exists. Key names must be unique", keyName));
            }
            FMUser user = Optional.ofNullable(dbService.getSingleResult(FMUser.class,
                    "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress = ?2", tenantId, login))
                    .orElseThrow(() -> new IllegalStateException(String.format("Unknown user '%s' on tenant.", login)));

            // Only the hash of this secret goes into the entity; the plain value is only printed
            // and optionally written to a file below.
            String secret = SecureKeyGenerator.generate(32);
            FMPersonalAPIKey pak = new FMPersonalAPIKey();
            pak.setUser(user);
            pak.setKeyId(keyName);
            pak.setSecretHash(PasswordUtils.encryptPassword(secret));
            pak.setCreationDate(new Date());
            
            t.getThreadEM().persist(pak);
            t.commit();

            System.out.println("Key name: " + keyName);
            System.out.println("Key secret: " + secret);

            // Short-circuit: with no output file the result is true and the exit code is 0. A
            // failed file write gives exit code 1, but the key has already been committed by then.
            boolean success = outputFileName == null || ApiKeyFileWriter.writeOutputFile(outputFileName, keyName, secret);
            return success ? 0 : 1;
        }
    }

    private boolean isKeyNameAlreadyUsed(DatabaseAccessService.ReadWriteTransaction transaction, String keyName) {
        // Finds the key by primary key, so the key name is the entity id and must be unique across
        // all users and tenants.
        return transaction.getThreadEM().find(FMPersonalAPIKey.class, keyName) != null;
    }

}
