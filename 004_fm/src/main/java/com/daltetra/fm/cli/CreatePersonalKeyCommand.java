/*
 * Creates a personal API key for an existing user of a tenant and shows its secret once. The user
 * is looked up by tenant and email inside a read-write transaction, a key id and secret are
 * generated, and only the encrypted form of the secret is persisted with the id before commit. The
 * plain id and secret are then printed to standard output and, when a third argument is given,
 * also written as JSON to that file.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.SecureKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class CreatePersonalKeyCommand extends FMInternalCLICommand {

    @Override
    public String getUsageCommandName() {
        return "create-personal-api-key";
    }

    @Override
    public String description() {
        return "Create a personal API key for a user.\n" +
                "If OUTPUT_FILENAME is provided, the details of the API key are written as JSON into this file.";
    }

    private static final String[] ARG_NAMES = {"TENANT_ID", "USER_ID", "[OUTPUT_FILENAME]"};

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        // In monotenant mode parseCmdArgs fills TENANT_ID with "main", so the user types only
        // USER_ID and an optional file name. OUTPUT_FILENAME is absent from the map, and so null,
        // when not given.
        Map<String,String> args = parseCmdArgs(commandLine, ARG_NAMES);
        String tenantId = args.get("TENANT_ID");
        String emailAddress = args.get("USER_ID");
        String outputFileName = args.get("OUTPUT_FILENAME");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try(DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            FMUser user = dbService.getSingleResult(
                    FMUser.class,
                    "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress = ?2",
                    tenantId, emailAddress);
            // An unknown user stops the command before any key is generated. The exception leaves
            // the transaction block without commit, and the dispatcher turns it into exit code 1.
            if (user == null) {
                throw new IllegalStateException(String.format("Unknown user '%s' on tenant.", emailAddress));
            }

            // Generate key
            GeneratedKey key = new GeneratedKey(
                    SecretKeyGenerator.generate(16),
                    SecureKeyGenerator.generate(32)
            );

            // Create key in Fleet manager database
            FMPersonalAPIKey pak = new FMPersonalAPIKey();
            pak.setUser(user);
            pak.setKeyId(key.id);
            // Only the encrypted secret reaches the database, so the plain secret printed below
            // cannot be read back later from stored data.
            pak.setSecretHash(PasswordUtils.encryptPassword(key.secret));
            t.getThreadEM().persist(pak);
            // The commit comes before any output is written. If writing the file then fails, the
            // command returns 1 while the key already exists in the database and has been printed.
            t.commit();

            // Print key details
            System.out.println("Key id: " + key.id);
            System.out.println("Key secret: " + key.secret);
            if(outputFileName != null) {
                try {
                    File outputFile = new File(outputFileName);
                    // A path that names an existing directory is rejected up front with an
                    // IOException, so it takes the same error path as a failed write.
                    if(outputFile.exists() && outputFile.isDirectory()) {
                        throw new IOException(outputFile.getAbsolutePath() + " already exists and is a directory.");
                    }
                    JSON.prettyToFile(key, outputFile);
                    System.out.println("Key details written into " + outputFile.getAbsolutePath());
                } catch (IOException e) {
                    logger.error("Unable to write key file. Reason: " + e.getMessage(), e);
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Holds the plain id and secret. It is the object serialized into the output file, so that
     * file carries the secret in clear.
     */
    private static class GeneratedKey {
        final String id;
        final String secret;
        public GeneratedKey(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.fm.cli");

}
