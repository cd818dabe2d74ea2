/*
 * Entry point of the internal command-line tool. It configures logging from environment variables,
 * reads the global -h/-v options to find the command name, and hands the full argument array to
 * the matching command object. Commands are registered once in a map keyed by their usage name.
 * The chosen command's result becomes the process exit code: 0 for a help request ended by
 * EndOfCommandException, and 1 for any other error or an unknown command.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.fm.server.FMApp;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FMInternalCLI {
    public static void addGlobalOptions(Options opts) {
        opts.addOption("h", false, "Help");
        opts.addOption("v", false, "Verbose mode (enable debug logs)");
    }

    /**
     * The map is built when the class initializes; Collectors.toMap throws IllegalStateException
     * if two commands share a usage name, so each name must be unique.
     */
    private static final Map<String, FMInternalCLICommand> commands = Stream.of(
            new InitialSetupCommand(),
            new CreateTenantCommand(),
            new CreateSingleTenantCommand(),
            new CreateUserCommand(),
            new ListUsersCommand(),
            new ListPersonalsKeyCommand(),
            new CreatePersonalKeyCommand(),
            new CreateNamedPersonalKeyCommand(),
            new DeletePersonalKeyCommand(),
            new SetUserPasswordCommand(),
            new RegisterAWSVPC(),
            new RegisterAzureVNet(),
            new RegisterGcpVpc(),
            new CacheAzureVHDImages()
    ).collect(Collectors.toMap(FMInternalCLICommand::getUsageCommandName, i -> i));


        /**
         * Thrown after a command prints its own help, so the dispatcher stops without running it
         * and returns 0.
         */
        static class EndOfCommandException extends IOException {
    }

    private static int dispatchOnCommand(String command, String[] args) throws Exception {
        // The name is lowercased before lookup, so only usage names written in lowercase can
        // match.
        FMInternalCLICommand cmd = commands.get(command.toLowerCase());
        if (cmd != null) {
            try {
                return cmd.execute(args);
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
        Options gopts = new  Options();
        addGlobalOptions(gopts);
        new HelpFormatter().printHelp("fmcli [-h] [-v] command args", gopts);
        System.err.println();
        System.err.println("Available commands: ");
        for (String key : commands.keySet()) {
            System.err.println("  " + key);
        }
        System.err.println();
        System.err.println("Fore more information about a command, type 'dku command -h'");
    }

    public static void main(String[] args) throws Exception {
        // DIP_HOME must be set in the environment, because System.setProperty rejects a null value
        // with a NullPointerException.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        FMApp.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        // The three checks run in order and each one overrides the level set before it, so
        // DKU_DEBUG wins over DKU_NOTDEBUG, which wins over DKU_SILENT.
        if(System.getenv("DKU_SILENT") != null) {
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        if(System.getenv("DKU_NOTDEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        if(System.getenv("DKU_DEBUG") != null) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }

        Options opts = new Options();
        FMInternalCLI.addGlobalOptions(opts);
        // The true flag stops option parsing at the first non-option, so getArgs()[0] is the
        // command name. The original args, not this parsed list, are passed on and parsed again by
        // the command.
        CommandLine cmdLine = new DefaultParser().parse(opts, args, true);

        if (cmdLine.getArgs().length == 0) {
            usage();
        } else {
            String command = cmdLine.getArgs()[0];
            System.exit(dispatchOnCommand(command, args));
        }
    }
}
