/*
 * Process and environment helpers. The exec methods start a child process and read stdout and
 * stderr at the same time through readAsync. They wait for the exit code, then join both readers.
 * They differ in whether they return the output, log it, feed a SmartLogTailBuilder or turn a
 * non-zero code into an IOException. SmartLogTailBuilder collects lines under its own monitor and
 * hands out SmartLogTail copies; smartTailFile builds the same kind of tail from a file.
 */
package com.daltetra.dip.utils;

import org.apache.log4j.Priority;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class DKUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.exec");

    /** Builds a log tail step by step, optionally echoing each line to a logger. Thread-safe. */
    public static class SmartLogTailBuilder {
        /**
         * Guarded by the builder's monitor: every method that touches it is synchronized or
         * delegates to one that is.
         */
        private final List<String> lines = new ArrayList<>();

        public synchronized void appendLine(String line) {
            lines.add(line);
        }

        public void appendLine(String line, DKULogger logger, Priority level) {
            appendLine(line, logger, level, false);
        }

        /** With replaceLast, the line replaces the previous one (e.g. a progress line growing its dots). */
        public synchronized void appendLine(String line, DKULogger logger, Priority level, boolean replaceLast) {
            // Logging runs while the lock is held, so logged order matches list order across
            // threads.
            logger.log(level, line);
            // On an empty builder a replacement is simply appended.
            if (replaceLast && !lines.isEmpty()) {
                lines.set(lines.size() - 1, line);
            } else {
                lines.add(line);
            }
        }

        public void replaceLastLine(String line, DKULogger logger, Priority level) {
            appendLine(line, logger, level, true);
        }

        public synchronized SmartLogTail get() {
            SmartLogTail ret = new SmartLogTail();
            // The returned tail gets the lines present at this moment; later appends do not show
            // up in it.
            ret.lines.addAll(lines);
            return ret;
        }
    }

    public static class ExecutionResults {
        public int rv;
        public String out;
        public String err;
    }

    public static <T> Class<T> forceInit(Class<T> clazz) {
        try {
            // Passing true runs the class's static initializers if they have not run yet. The
            // class is already loaded, so ClassNotFoundException is not expected here.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return clazz;
    }

    public static boolean isOsWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isOsMacOS() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    public static Map<String, String> getEnvironment() {
        // Copied because System.getenv is unmodifiable; callers can edit the copy and pass it to
        // the exec methods.
        return new HashMap<>(System.getenv());
    }

    /** Sleeps without declaring InterruptedException: an interrupt ends the sleep with a RuntimeException. */
    public static void unsafeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted", e);
        }
    }

    public static String md5Base64(String s) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String probeContentTypeWithFallback(File f) throws IOException {
        String type = Files.probeContentType(f.toPath());
        // probeContentType gives null when it cannot tell the type.
        return type != null ? type : "application/octet-stream";
    }

    /** The last nbLines lines of a text file. */
    public static SmartLogTail smartTailFile(File f, int nbLines) throws IOException {
        ArrayDeque<String> tail = new ArrayDeque<>();
        try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            // Reads the whole file but keeps at most nbLines: nbLines 3 over lines a to e leaves
            // c, d, e. With nbLines of 0 or less the loop stops at once and the tail is empty.
            for (String line = r.readLine(); line != null && nbLines > 0; line = r.readLine()) {
                if (tail.size() == nbLines) tail.removeFirst();
                tail.addLast(line);
            }
        }
        SmartLogTail ret = new SmartLogTail();
        ret.lines.addAll(tail);
        return ret;
    }

    private static Process start(String[] args, Map<String, String> env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(args);
        if (env != null) {
            // A non-null env replaces the inherited environment entirely rather than adding to it;
            // null keeps the parent's environment.
            pb.environment().clear();
            pb.environment().putAll(env);
        }
        return pb.start();
    }

    private static CompletableFuture<byte[]> readAsync(InputStream is) {
        // Runs on the common fork-join pool. An IOException is wrapped and comes out of join as a
        // CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = is) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static ExecutionResults execAndGetOutputAndErrors(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        Process p = start(args, env);
        // Both pipes are drained at once, so a child writing a lot to one of them does not block
        // on a full pipe while this thread waits.
        CompletableFuture<byte[]> out = readAsync(p.getInputStream()), err = readAsync(p.getErrorStream());
        ExecutionResults ret = new ExecutionResults();
        // Waits for exit before joining; each reader ends when the child closes its stream.
        ret.rv = p.waitFor();
        ret.out = new String(out.join(), StandardCharsets.UTF_8);
        ret.err = new String(err.join(), StandardCharsets.UTF_8);
        return ret;
    }

    /** Stdout of the command; a non-zero exit code is an IOException. */
    public static byte[] execAndGetOutput(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        Process p = start(args, env);
        CompletableFuture<byte[]> out = readAsync(p.getInputStream()), err = readAsync(p.getErrorStream());
        int rv = p.waitFor();
        if (rv != 0) {
            // On failure only stderr is kept, in the message; stdout is dropped.
            throw new IOException("Command " + args[0] + " failed with code " + rv + ": " + new String(err.join(), StandardCharsets.UTF_8));
        }
        return out.join();
    }

    /** Stdout of the command; a non-zero exit code is an IOException carrying message and stderr. */
    public static byte[] execAndGetOutputWithErrorInException(ProcessBuilder pb, String message) throws IOException, InterruptedException {
        // The builder is used as given, with whatever environment, directory and redirects the
        // caller set.
        Process p = pb.start();
        CompletableFuture<byte[]> out = readAsync(p.getInputStream()), err = readAsync(p.getErrorStream());
        int rv = p.waitFor();
        if (rv != 0) {
            throw new IOException(message + " (code " + rv + "): " + new String(err.join(), StandardCharsets.UTF_8));
        }
        return out.join();
    }

    /** Runs the command, logging its output lines, and returns its exit code. */
    public static int execAndLog(String[] args, Map<String, String> env) throws IOException, InterruptedException {
        return execAndLog(args, env, null);
    }

    private static int execAndLog(String[] args, Map<String, String> env, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        logger.info("Executing: " + String.join(" ", args));
        ExecutionResults res = execAndGetOutputAndErrors(args, env);
        // All stdout lines are logged before any stderr line, so the two are not interleaved in
        // time.
        for (String out : Arrays.asList(res.out, res.err)) {
            // Splitting on \n leaves a trailing \r on lines from CRLF output; empty lines are
            // skipped.
            for (String line : out.split("\n")) {
                if (line.isEmpty()) continue;
                logger.info(line);
                if (tail != null) tail.appendLine(line);
            }
        }
        logger.info("Command " + args[0] + " exited with code " + res.rv);
        return res.rv;
    }

    /** As execAndLog, also appending the output to the log tail; a non-zero exit code is an IOException. */
    public static void execAndLogThrows(String[] args, Map<String, String> env, SmartLogTailBuilder tail) throws IOException, InterruptedException {
        int rv = execAndLog(args, env, tail);
        if (rv != 0) {
            throw new IOException("Command " + args[0] + " failed with code " + rv);
        }
    }

    public static int getPid(Process p) {
        // Process.pid is a long; it is narrowed to int here.
        return (int) p.pid();
    }

    public static void niceKill(Process p) {
        p.destroy();
    }

    public static void evilKill(Process p) {
        p.destroyForcibly();
    }

    public static void killProcessTree(Process p) {
        // Descendants are found through the parent, so they are killed first while that parent is
        // still alive.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }
}
