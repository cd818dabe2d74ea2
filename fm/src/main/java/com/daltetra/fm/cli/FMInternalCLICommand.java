/*
 * Base for the internal CLI commands. execute parses options, runs Spring setup, loads settings
 * and autowires the command, and only then calls the subclass's executeCommand. Subclasses supply
 * a name and a list of positional argument names. parseCmdArgs turns the positional values into a
 * name-to-value map following those names, while usageString builds the help line from the same
 * names. fmSettings is shared state read by parseCmdArgs, so it must be set before that runs.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.FMSpring;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class FMInternalCLICommand {
    protected FMSettings fmSettings;

    /**
     * Prints the optional message and then the help text with this command's options, and returns
     * the given code so a caller can return it directly.
     */
    public int usage(int retcode, String msg) {
        if (msg != null) {
            System.err.println(msg);
        }
        new HelpFormatter().printHelp(usageString() + "\n" + description(), opts());
        return retcode;
    }

    public abstract String getUsageCommandName();

    public abstract String description();

    public String[] getUsageCommandArgs() {
        return new String[0];
    }

    protected void addCommandOptions(Options options) {

    }

    /**
     * The order matters: -h and -v are handled first, so help prints before Spring and settings
     * are loaded. fmSettings must be assigned before executeCommand, whose argument parsing reads
     * the tenancy.
     */
    public int execute(String[] args) throws Exception {
        CommandLine commandLine = parseAndMiniSetup(args);
        FMSpring.doCLISetup();
        fmSettings = FMApp.getFMSettingsUnsafe();
        SpringUtils.getInstance().autowire(this);

        return executeCommand(commandLine);
    }

    public abstract int executeCommand(CommandLine commandLine) throws Exception;

    protected String usageString() {
        // Settings are not loaded yet when help is requested
        FMTenancy tenancy = fmSettings != null ? fmSettings.tenancy : null;
        List<String> terms = new ArrayList<>();
        terms.add(getUsageCommandName());
        for (String arg : getUsageCommandArgs()) {
            // TENANT_ID is listed only in MULTITENANT mode; when help runs before settings load,
            // tenancy is null, so it is omitted.
            if (arg.equals("TENANT_ID")) {
                if (tenancy == FMTenancy.MULTITENANT) {
                    terms.add(arg);
                }
            }
            else {
                terms.add(arg);
            }
        }
        return Joiner.on(" ").join(terms);
    }

    protected CommandLine parseAndMiniSetup(String[] args) throws ParseException, IOException {
        // This parse does not stop at non-options, so an option it does not know is rejected; the
        // command name stays the first positional value.
        CommandLine cmdLine = new DefaultParser().parse(opts(), args);
        if (cmdLine.hasOption('v')) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
        FMApp.autoconfigure();
        Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);
        if (cmdLine.hasOption('h')) {
            usage(0, null);
            // The exception ends the command early, and the dispatcher maps it to exit code 0.
            throw new FMInternalCLI.EndOfCommandException();
        }

        assert cmdLine.getArgs().length >= 1;
        return cmdLine;
    }

    protected Map<String, String> parseCmdArgs(CommandLine commandLine, String... argNames) {
        List<String> args = new ArrayList<>(commandLine.getArgList());
        args.remove(0); // removes command name

        FMTenancy tenancy = fmSettings.tenancy;
        Map<String, String> result = new LinkedHashMap<>();
        for (String argName: argNames) {
            // Example: with names TENANT_ID, GCP_REGION, GCP_NETWORK, GCP_SUBNETWORK,
            // [GCP_PROJECT_ID], MONOTENANT settings and values register-gcp-vpc r n s, the result
            // is TENANT_ID=main, GCP_REGION=r, GCP_NETWORK=n, GCP_SUBNETWORK=s, and there is no
            // GCP_PROJECT_ID key.
            if (argName.equals("TENANT_ID") && tenancy == FMTenancy.MONOTENANT) {
                result.put(argName, "main");
            }
            else {
                boolean optionalArgument = argName.startsWith("[") && argName.endsWith("]");
                // Required names take values in order, and a missing one throws with the usage
                // line; a missing optional one is simply left out of the map.
                if (!optionalArgument && args.isEmpty()) {
                    throw new IllegalArgumentException("Missing " + argName + " parameter.\nUsage: " + usageString());
                }

                if (!optionalArgument || !args.isEmpty()) {
                    String actualArgName = optionalArgument ? argName.substring(1, argName.length() - 1) : argName;
                    result.put(actualArgName, args.remove(0));
                }
            }
        }

        // Leftover values mean there were more arguments than names, and they are rejected rather
        // than ignored.
        if (!args.isEmpty()) {
            throw new IllegalStateException("Too many parameters supplied: " + Joiner.on(" ").join(args) + "\nUsage: " + usageString());
        }

        return result;
    }

    private Options opts() {
        Options opts = new Options();
        FMInternalCLI.addGlobalOptions(opts);
        addCommandOptions(opts);
        return opts;
    }
}
