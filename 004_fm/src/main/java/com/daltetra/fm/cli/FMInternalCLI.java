/*
 * Entry point of the internal command line. It prepares the environment and logging, finds the
 * command name among the non-option arguments, and hands the full argument array to the matching
 * command class. Each command is built through its no-argument constructor and runs its own
 * parsing and setup, and its return value becomes the process exit code. A help request ends with
 * code 0, and any thrown error prints a stack trace and ends with 1.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.fm.server.FMApp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FMInternalCLI {

    /**
     * Add the global options to an options object
     */
    public static void addGlobalOptions(Options opts) {
        opts.addOption("h", false, "Help");
        opts.addOption("v", false, "Verbose mode (enable debug logs)");
    }

    /**
     * Insertion order is kept, so usage lists the commands in this order. Lookup lowercases the
     * typed name, so keys must be lowercase to be reachable.
     */
    private static Map<String, Class<? extends FMInternalCLICommand>> commands = new LinkedHashMap<>();
    static {
        commands.put("initial-setup", InitialSetupCommand.class);
        commands.put("create-tenant", CreateTenantCommand.class);
        commands.put("create-single-tenant", CreateSingleTenantCommand.class);
        commands.put("create-user", CreateUserCommand.class);
        commands.put("create-personal-api-key", CreatePersonalKeyCommand.class);
        commands.put("set-user-password", SetUserPasswordCommand.class);
        commands.put("register-aws-vpc", RegisterAWSVPC.class);
        commands.put("register-azure-vnet", RegisterAzureVNet.class);
        commands.put("register-gcp-vpc", RegisterGcpVpc.class);
        commands.put("cache-azure-vhd-images", CacheAzureVHDImages.class);
    }

    /**
     * Thrown after a command has printed its help for -h. It stops execution without counting as a
     * failure.
     */
    static class EndOfCommandException extends IOException {}

    private static int dispatchOnCommand(String command, String[] args) throws Exception {
        Class<? extends FMInternalCLICommand> cmd = commands.get(command.toLowerCase());
        if (cmd != null) {

            try {
                // Reflection requires each registered class to have a public no-argument
                // constructor; without one, the call ends in the Throwable branch.
                return cmd.getConstructor().newInstance().execute(args);
            } catch (EndOfCommandException e) {
                return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                return 1;
            }
        } else {
            System.err.println("Unrecognized command : " + command);
            usage();
            return 1;
        }
    }

    private static void usage() throws Exception {
        System.err.println("FM internal command-line");
        Options gopts = new Options();
        addGlobalOptions(gopts);

        new HelpFormatter().printHelp("fmcli [-h] [-v] command args", gopts);
        System.err.println("");
        System.err.println("Available commands: ");
        for (Map.Entry<String, Class<? extends FMInternalCLICommand>> e : commands.entrySet()) {
            System.err.println("  " + e.getKey() + "");
        }
        System.err.println("");
        System.err.println("Fore more information about a command, type 'dku command -h'");
    }

    public static void main(String[] args) throws Exception {
        // Set DIP HOME from environment
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        FMApp.autoconfigure();

        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        // The three variables are checked in this order, so when several are set the last one
        // wins: DKU_DEBUG over DKU_NOTDEBUG over DKU_SILENT.
        if (System.getenv("DKU_SILENT") != null) {
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        if (System.getenv("DKU_NOTDEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        if (System.getenv("DKU_DEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }

        Options opts = new Options();
        addGlobalOptions(opts);
        // Parsing stops at the first non-option, so "-v create-user t1 a@b" gives the command
        // create-user. Options after the name are left for the command's own parser.
        CommandLine cmdLine = new DefaultParser().parse(opts, args, true);

        // With no command name, the usage is printed and main returns normally without an explicit
        // exit code.
        if(cmdLine.getArgs().length == 0) {
            usage();
        } else {
            // The whole original array, options included, goes to the command, which parses it
            // again against its own options.
            String command = cmdLine.getArgs()[0];
            /* Dispatch */
            System.exit(dispatchOnCommand(command, args));
        }
    }

}
