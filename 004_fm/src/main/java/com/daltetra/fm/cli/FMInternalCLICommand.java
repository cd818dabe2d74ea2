/*
 * Base class for the internal CLI commands, giving the run sequence and argument handling that
 * subclasses plug into. execute loads the settings file, parses options and handles -h, sets up
 * the Spring context and injects the command's own fields, and only then calls the subclass's
 * executeCommand. Subclasses declare positional argument names, with square brackets marking
 * optional ones. They read the values back by name through parseCmdArgs, whose handling of
 * TENANT_ID depends on the instance tenancy.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.settings.FMSettings;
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

    /**
     * Set only by execute. usageString and parseCmdArgs read tenancy from it, so both need execute
     * to have run first.
     */
    protected FMSettings fmSettings;

    public FMInternalCLICommand() {
    }

    /**
     * Returns retcode unchanged, so a caller can write return usage(1, msg).
     */
    public int usage(int retcode, String msg) {
        if (msg != null) {
            System.err.println(msg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(usageString() + "\n" + description(), opts());
        return retcode;
    }

    /* ******************** Interface definition ***********************/

    public abstract String getUsageCommandName();

    public abstract String description();

    /**
     * Names in brackets, such as "[OUTPUT_FILENAME]", are optional. A "TENANT_ID" name is filled
     * in automatically on monotenant instances.
     */
    public String[] getUsageCommandArgs() {
        return new String[0];
    }

    protected void addCommandOptions(Options options) {
    }

    /* executeCommand will be called after calling parseAndMiniSetup */
    public abstract int executeCommand(CommandLine args) throws Exception;


    /********************** Utilities *****************/

    public int execute(String[] args)throws Exception {
        // Settings are loaded first because the help printed during parsing calls usageString,
        // which reads tenancy.
        this.fmSettings = JSON.parseFile(FMApp.getFile("config", "settings.json"), FMSettings.class);
        CommandLine commandLine = parseAndMiniSetup(args);
        FMSpring.doCLISetup();
        // Autowiring runs after the CLI Spring setup, so @Autowired fields in subclasses are
        // filled before executeCommand uses them.
        SpringUtils.getInstance().autowire(this);
        return executeCommand(commandLine);
    }

    protected String usageString() {
        FMSettings.FMTenancy tenancy = fmSettings.tenancy;
        List<String> terms = new ArrayList<>();
        terms.add(getUsageCommandName());

        for (String arg : getUsageCommandArgs()) {
            // TENANT_ID is hidden from usage on monotenant instances. This matches parseCmdArgs,
            // which fills it with "main" there.
            if (arg.equals("TENANT_ID")) {
                if (tenancy == FMSettings.FMTenancy.MULTITENANT) {
                    terms.add(arg);
                }

            } else {
                terms.add(arg);
            }
        }
        return Joiner.on(" ").join(terms);
    }

    protected CommandLine parseAndMiniSetup(String[] args) throws ParseException, IOException {
        // Unlike the dispatcher's parse, this one does not stop at the first non-option, so
        // options anywhere in the line are read against the command's option set.
        CommandLine cmdLine = new DefaultParser().parse(opts(), args);

        if (cmdLine.hasOption('v')) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
        FMApp.autoconfigure();
        Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);

        // -h prints help and then ends through EndOfCommandException, which the dispatcher turns
        // into exit code 0 without running the command.
        if (cmdLine.hasOption('h')) {
            usage(0, null);
            throw new FMInternalCLI.EndOfCommandException();
        }

        // Checked only when assertions are enabled. The command name is expected as the first
        // remaining argument.
        assert cmdLine.getArgs().length >= 1;

        return cmdLine;
    }

    /* *********** Arguments parsing helpers *************/

    protected Map<String, String> parseCmdArgs(CommandLine commandLine, String... argNames) {
        // Working on a copy lets values be consumed by removal without altering the CommandLine.
        // The first entry is the command name, removed next.
        List<String> args = new ArrayList<>(commandLine.getArgList());
        args.remove(0);

        FMSettings.FMTenancy tenancy = fmSettings.tenancy;
        Map<String, String> result = new LinkedHashMap<>();
        for (String argName : argNames) {
            // Values are taken in declaration order. On a multitenant instance "create-user t1
            // a@b" maps TENANT_ID to t1 and USER_ID to a@b; on a monotenant one "create-user a@b"
            // maps TENANT_ID to main and USER_ID to a@b.
            if (argName.equals("TENANT_ID") && tenancy == FMSettings.FMTenancy.MONOTENANT) {
                result.put(argName, "main");
            } else {
                boolean optionalArgument = argName.startsWith("[") && argName.endsWith("]");

                if (!optionalArgument && args.isEmpty()) {
                    throw new IllegalArgumentException("Missing " + argName + " parameter.\nUsage: " + usageString());
                }
                // A missing optional value leaves its key absent, so get returns null. An optional
                // name declared before a required one would take the required value.
                if (optionalArgument && args.isEmpty()) {
                    continue;
                }

                // Brackets are stripped from the key, so "[OUTPUT_FILENAME]" is read back as
                // "OUTPUT_FILENAME".
                String actualArgName = optionalArgument ? argName.substring(1, argName.length() - 1) : argName;

                result.put(actualArgName, args.remove(0));
            }
        }
        // Leftover values are an error rather than being ignored.
        if (!args.isEmpty()) {
            throw new IllegalStateException("Too many parameters supplied: " + Joiner.on(" ").join(args) + "\nUsage: " + usageString());
        }
        return result;
    }

    /********************** Internal command primitives ****************/

    private Options opts() {
        Options opts = new Options();
        FMInternalCLI.addGlobalOptions(opts);
        addCommandOptions(opts);
        return opts;
    }

}
