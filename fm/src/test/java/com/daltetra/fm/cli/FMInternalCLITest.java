/*
 * Tests fmcli end to end: each test rewrites DIP_HOME's config for a tenancy, runs commands
 * through FMTestSupport.fmcli, and checks exit statuses, printed output and the PostgreSQL rows
 * the commands left. Commands within a test build on one another, so initial-setup runs before key
 * and network commands.
 */
package com.daltetra.fm.cli;

import static com.daltetra.fm.FMTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.fm.FMTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Runs fmcli as a user does: FMInternalCLI.main in its own JVM (it ends with System.exit and builds one Spring context per
 * process) on the test DIP_HOME, then reads what the commands wrote in PostgreSQL.
 */
public class FMInternalCLITest {
    private static final File DIP_HOME = new File(System.getenv("DIP_HOME"));
    /**
     * Holds the output of the most recent fmcli call, replaced on every call. Assertions use it as
     * their failure message.
     */
    private String output;

    /** Empties the schema and writes the DIP_HOME config for the given tenancy. */
    private static void freshHome(String tenancy) throws Exception {
        File config = FMTestSupport.freshDipHome("\"cloud\": \"AWS\"");
        // settings.json carries only the tenancy, which is the setting the tests switch between
        // MONOTENANT and MULTITENANT.
        Files.writeString(new File(config, "settings.json").toPath(), "{\"tenancy\": \"" + tenancy + "\"}");
    }

    /** Runs fmcli with these arguments; returns its exit status and keeps its output. */
    private int fmcli(String... args) throws Exception {
        FMTestSupport.Run run = FMTestSupport.fmcli(DIP_HOME.toPath(), args);
        output = run.output();
        return run.status();
    }

    @Test
    public void setupKeysAndNetworkWriteTheirRows() throws Exception {
        freshHome("MONOTENANT");
        // The third argument is key=value pairs separated by semicolons. Only the presence of
        // "team" in tenant main's cloudtags is checked.
        assertEquals(0, fmcli("initial-setup", "admin@example.com", "pw1", "team=fm;env=test"), output);
        assertTrue(query("SELECT cloudtags FROM tenant WHERE id=?", "main").contains("team"));
        assertEquals("administrators", query("SELECT g.groupid FROM fmgroup g JOIN user_to_group ug ON ug.group_id=g.id"
                + " JOIN fmuser u ON u.id=ug.user_id WHERE u.emailaddress=? AND g.admin", "admin@example.com"));

        File keyFile = new File(DIP_HOME, "admin-key.json");
        assertEquals(0, fmcli("create-named-personal-api-key", "admin@example.com", "admin-key", keyFile.getPath()), output);
        // The secret comes from the key file the command wrote and must match the secret it
        // printed.
        String secret = new JSONObject(Files.readString(keyFile.toPath())).getString("secret");
        assertTrue(output.contains("Key secret: " + secret));
        String hash = query("SELECT k.secrethash FROM fmpersonalapikey k JOIN fmuser u ON u.id=k.user_id"
                + " WHERE k.keyid=? AND u.emailaddress=?", "admin-key", "admin@example.com");
        // The stored hash column must not contain the secret as plain text.
        assertFalse(hash.contains(secret));
        assertEquals(0, fmcli("list-personal-api-keys"), output);
        assertTrue(output.contains("Name: admin-key, User: admin@example.com"));
        assertEquals(0, fmcli("delete-personal-api-key", "admin-key"), output);
        // query returns text, so the count is compared with "0".
        assertEquals("0", query("SELECT count(*) FROM fmpersonalapikey"));

        assertEquals(0, fmcli("register-aws-vpc", "vpc-1", "subnet-1", "eu-west-1a", "pcx-1"), output);
        // SQL's || joins mode and tenant id into a single value, so one query checks both.
        assertEquals("EXISTING_MONOTENANT main", query("SELECT mode || ' ' || tenant_id FROM virtualnetwork"
                + " WHERE awsvpcid=? AND awssubnetid=? AND awspeeringconnectionid=?", "vpc-1", "subnet-1", "pcx-1"));
    }

    @Test
    public void usageAndErrorsGiveTheExitStatus() throws Exception {
        freshHome("MONOTENANT");
        // Help, for all commands or for one, exits with status 0.
        assertEquals(0, fmcli("-h"));
        assertTrue(output.contains("create-named-personal-api-key"));
        assertEquals(0, fmcli("set-user-password", "-h"));
        assertTrue(output.contains("usage: set-user-password USER_ID PASSWORD"));
        // An unknown command and a missing argument both exit with status 1, each with its own
        // message.
        assertEquals(1, fmcli("no-such-command"));
        assertTrue(output.contains("Unrecognized command : no-such-command"));
        assertEquals(1, fmcli("create-user"));
        assertTrue(output.contains("Missing USER_ID parameter"));
    }

    @Test
    public void multitenantInitialSetupCreatesATenantForTheUser() throws Exception {
        freshHome("MULTITENANT");
        assertEquals(0, fmcli("initial-setup", "boss@example.com", "pw"), output);
        String tenantId = query("SELECT tenant_id FROM fmuser WHERE emailaddress=?", "boss@example.com");
        // In multitenant mode the user gets a generated tenant whose id starts with dt-, not main.
        // The settings template is created for that same tenant.
        assertTrue(tenantId.startsWith("dt-"));
        assertEquals(tenantId, query("SELECT tenant_id FROM instancesettingstemplate"));
    }
}
