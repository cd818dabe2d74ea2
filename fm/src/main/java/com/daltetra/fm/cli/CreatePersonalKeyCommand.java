/*
 * Creates a personal API key with a randomly generated name for a user found by tenant id and
 * email address. Its description and console output mark it as deprecated in favour of
 * create-named-personal-api-key. It follows the same steps as the named variant: look up the user,
 * generate a name and a secret, store only the secret's hash, commit, then print the details and
 * optionally write them to a file.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.SecureKeyGenerator;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class CreatePersonalKeyCommand extends FMInternalCLICommand {

    private static final String[] ARG_NAMES = {"TENANT_ID", "USER_ID", "[OUTPUT_FILENAME]"};

    @Override
    public String getUsageCommandName() {
        return "create-personal-api-key";
    }

    @Override
    public String description() {
        return "Create a personal API key for a user with a random key name. " 
            + "This command is deprecated. Instead, for easier key management, use create-named-personal-api-key command.\n" 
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
        String emailAddress = args.get("USER_ID");
        String outputFileName = args.get("OUTPUT_FILENAME");

        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
        try (DatabaseAccessService.ReadWriteTransaction t = dbService.rwTransaction()) {
            
            FMUser user = dbService.getSingleResult(FMUser.class, 
                    "SELECT u from fmuser u where u.tenant.id=?1 AND u.emailAddress = ?2", tenantId, emailAddress);
            // An unknown user throws before anything is persisted, so a mistyped tenant or address
            // creates no key.
            if (user == null) {
                throw new IllegalStateException(String.format("Unknown user '%s' on tenant.", emailAddress));
            }

            // The name comes from SecretKeyGenerator with argument 16 and the secret from
            // SecureKeyGenerator with argument 32; the name becomes the key's id.
            String keyName = SecretKeyGenerator.generate(16);
            String keySecret = SecureKeyGenerator.generate(32);
            FMPersonalAPIKey pak = new FMPersonalAPIKey();
            pak.setUser(user);
            pak.setKeyId(keyName);
            pak.setSecretHash(PasswordUtils.encryptPassword(keySecret));
            pak.setCreationDate(new Date());

            t.getThreadEM().persist(pak);
            // The commit happens before anything is printed, so a secret is only shown for a key
            // that has been stored.
            t.commit();

            System.out.println("This command is deprecated. Instead, for easier key management, use create-named-personal-api-key command.");
            System.out.println("Key id: " + keyName);
            System.out.println("Key secret: " + keySecret);

            // The exit code is 0 when no file was requested or the write succeeded, and 1 when the
            // write failed; the committed key stays in place in both cases.
            boolean success = outputFileName == null || ApiKeyFileWriter.writeOutputFile(outputFileName, keyName, keySecret);
            return success ? 0 : 1;
        }
    }

}
