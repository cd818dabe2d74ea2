/*
 * Applies a batch of filesystem changes under a root directory as one all-or-nothing transaction,
 * using a journal file and a temporary staging directory. executeAtomically first stages every
 * written file's content in the temp directory with fsync, then durably writes the journal itself,
 * and only then replays it through execJournal. The replay deletes files, deletes directories,
 * creates directories and moves staged files into place, in that order. Because the journal is
 * written last, a crash before it exists leaves only staging files, which init discards; a crash
 * after it lets init replay the journal on the next construction. Any failure during replay sets a
 * flag that makes every later checkState call throw IOError.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.lang.StringUtils;

public class AtomicWriter {

    /**
     * When false, ensureNoSymlinks returns at once; the two-argument constructor reads it from an
     * application boolean parameter that defaults to false.
     */
    private boolean rejectSymlinks;

    private File root;

    public static final String TEMP_DIRNAME = ".ts";
    public static final String JOURNAL_FILENAME = ".journal";
    private File tempDirectory;
    private File journalFile;

    /**
     * The default injector does nothing; another injector can throw at chosen points to simulate a
     * crash there.
     */
    private FailureInjector failureInjector = new NiceInjector();

    /**
     * Never reset anywhere in this class, so once set every synchronized entry point that calls
     * checkState keeps failing.
     */
    private volatile boolean inconsistentState = false;

    /**
     * Check state before reading or writing anything
     *
     * @throws IOError
     */
    public synchronized void checkState() throws IOError {
        if (inconsistentState) {
            throw new IOError(new IOException("Inconsistent and non-recoverable state"));
        }
    }

    /**
     * The flag is set before throwing so that every later operation is refused, not just this one.
     */
    private synchronized void enterBrokenStateAndThrow(Throwable ex) throws IOError {
        inconsistentState = true;
        throw new IOError(ex);
    }

    /**
     * This constructor keeps the no-op injector and leaves rejectSymlinks false.
     */
    @VisibleForTesting
    public AtomicWriter(File root) throws IOException {
        init(root);
    }

    public AtomicWriter(File root, FailureInjector failureInjector) throws IOException {
        this(root, failureInjector, DKUApp.getParams().getBoolParam("dku.core.fs.checkSymlinksAtWriteTime", false));
    }

    public AtomicWriter(File root, FailureInjector failureInjector, boolean rejectSymlinks) throws IOException {
        this.failureInjector = failureInjector;
        this.rejectSymlinks = rejectSymlinks;
        init(root);
    }

    /**
     * The fields must be set before the journal is read, and replay must come before cleanup
     * because the temp directory holds the staged contents the journal moves; cleaning first would
     * make replay fail at its missing-file check.
     */
    private void init(File root) throws IOException {
        this.root = root;
        this.tempDirectory = new File(root, TEMP_DIRNAME);
        this.journalFile = new File(root, JOURNAL_FILENAME);

        Journal journal = readJournalFile();
        if (journal != null) {
            execJournal(journal);
        }

        cleanupTempDirectory();
    }

    /**
     * Leftover regular files are deleted, but a subdirectory inside the temp directory throws
     * IOException; this failure does not set the broken-state flag by itself.
     */
    private synchronized void cleanupTempDirectory() throws IOException {
        checkState();
        if (!tempDirectory.exists()) {
            DKUFileUtils.mkdirs(tempDirectory);
        } else {
            // There are files from a previously aborted transaction and we clean them up
            File[] tempDirectoryFiles = tempDirectory.listFiles();
            // File.listFiles returns null when the path is not a listable directory, in which case
            // nothing is deleted.
            if (tempDirectoryFiles != null) {
                for (File file : tempDirectoryFiles) {
                    if (!file.isFile()) {
                        throw new IOException("Unexpected directory " + file.getAbsolutePath());
                    } else {
                        if (!file.delete()) {
                            throw new IOException("Unable to delete " + file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {@literal null} if the journal file either doesn't
     * exist, is blank or cannot be parsed.
     */
    private Journal readJournalFile() throws IOException {
        if (!journalFile.isFile()) {
            return null;
        }
        String content = DKUFileUtils.readFileToStringUTF8(journalFile);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        // A parse failure is only logged and yields null, so init treats a corrupted journal as no
        // journal and just clears the staging files.
        Journal journal = null;
        try {
            journal = JSON.parse(content, Journal.class);
        } catch (Exception e) {
            logger.info("Unable to read the journal file. It may be corrupted.", e);
        }
        return journal;
    }

    /**
     * Each RelFile yielded by rf.walk() is resolved against root and inspected with
     * NOFOLLOW_LINKS, so a link itself is detected rather than its target; paths whose attributes
     * cannot be read, such as ones that do not exist yet, pass.
     */
    private void ensureNoSymlinks(RelFile rf) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        for (RelFile parentRf : rf.walk()) {
            Path parentPath = parentRf.resolve(root).toPath();
            BasicFileAttributes attrs = null;
            try {
                attrs = Files.readAttributes(parentPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Error reading attributes of " + parentPath + ": " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
            if (attrs != null && attrs.isSymbolicLink()) {
                throw new IOException("Rejected symlink: " + parentPath);
            }
        }
    }

    /**
     * Every step is written to be replayable after a crash part-way through: already-deleted files
     * and directories and already-created directories are accepted, and each step is judged by the
     * resulting disk state, not by the call's return value. The injector steps are 0 for file
     * deletions, 1 for directory deletions, 2 for directory creations and 3 for file moves.
     */
    private synchronized void execJournal(Journal journal) throws IOError, IOException {
        checkState();

        try {
            for (RelFile file : journal.deletedFiles) {
                failureInjector.shouldFailPhase2(file, 0);
                File resolved = file.resolve(root);
                if (resolved.isFile()) {
                    boolean ret = resolved.delete();
                    if (!ret) {
                        logger.info("Unable to delete " + resolved.getAbsolutePath() +
                                    ", but it's likely to be normal. ");
                    }
                    // A failed delete is tolerated as long as the file is gone afterwards; only a
                    // file that still exists stops the replay.
                    if (resolved.isFile()) {
                        throw new IOException("The file " + file.resolve(root).getAbsolutePath() + " cannot be deleted");
                    }
                } else {
                    logger.info("The file (and NOT the hypothetical directory!) " +
                                resolved.getAbsolutePath() +
                                ", doesn't need to be deleted because it doesn't exist anyway");
                }
            }

            for (RelFile file : journal.deletedDirectories) {
                failureInjector.shouldFailPhase2(file, 1);
                File resolved = file.resolve(root);
                // Errors from deleteDirectory are swallowed, and the check that follows alone
                // decides whether the step failed.
                if (resolved.isDirectory()) {
                    try {
                        DKUFileUtils.deleteDirectory(resolved);
                    } catch (IOException e) {
                        // Doesn't matter
                    }
                }
                if (resolved.isDirectory()) {
                    throw new IOException("The directory " + file.resolve(root).getAbsolutePath() + " cannot be deleted");
                }
            }

            for (RelFile file : journal.createdDirectories) {
                failureInjector.shouldFailPhase2(file, 2);
                try {
                    DKUFileUtils.mkdirs(file.resolve(root));
                } catch (IOException e) {
                    // Doesn't matter
                }
                if (!file.resolve(root).isDirectory()) {
                    throw new IOException("The directory " + file.resolve(root).getAbsolutePath() + " cannot be created");
                }
            }

            for (Journal.WrittenFile file : journal.getWrittenFiles()) {
                File resolvedFile = file.file.resolve(root);
                File tempFile = getTempFile(file);
                failureInjector.shouldFailPhase2(file.file, 3);
                // On a replay, a staged file moved during an earlier run is already gone, so this
                // is only a warning; the checks below then confirm the destination exists with the
                // journal's md5.
                if (tempFile.isFile()) {
                    if (resolvedFile.exists() && !resolvedFile.isFile()) {
                        throw new IOException(resolvedFile.getAbsolutePath() + " is not a file and shouldn't exist at this point?!");
                    }
                    // ATOMIC_MOVE makes the new content appear in one step, and the move throws
                    // rather than falling back to a copy when it cannot be done atomically.
                    Files.move(tempFile.toPath(), resolvedFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    logger.warn("The file " + tempFile.getAbsolutePath() +
                                " doesn't exist. If you are recovering from a failure, it may be normal. Otherwise, " +
                                "this is likely to be a critical issue.");
                }

                if (!resolvedFile.isFile()) {
                    throw new IOException("The file (and NOT the directory) " + resolvedFile.getAbsolutePath() +
                                          " is missing and it's content has been lost (" + tempFile.getAbsolutePath() +
                                          " doesn't exist anymore!). This is not recoverable.");
                }

                // Hashing the destination catches a file that exists but does not hold the staged
                // content recorded in the journal.
                String md5 = com.google.common.io.Files.asByteSource(resolvedFile).hash(Hashing.md5()).toString();
                if (!md5.equals(file.md5)) {
                    logger.error("The expected md5 of " + resolvedFile.getAbsolutePath() +
                                 " is " + md5 + " and was expected to be " + file.md5 +
                                 " (stored in the journal)");
                    throw new IOException("The file " + resolvedFile.getAbsolutePath() + " is corrupted");
                }
            }

            // Removing the journal marks the transaction as committed, so it must follow every
            // step; a crash before this point leaves the journal to be replayed.
            journalFile.delete();
            if (journalFile.isFile()) {
                throw new IOException("Unable to delete the journal file " + journalFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // Any failure while applying the journal becomes an IOError and puts the writer in the
            // broken state.
            enterBrokenStateAndThrow(e);
        }

        // Cleaning is done once the journal has been fully applied
        cleanupTempDirectory();
    }

    public synchronized void executeAtomically(Journal journal) throws IOException, IOError {
        checkState();
        // A journal that is still present means an unfinished transaction, which is only replayed
        // by init; here it is treated as non-recoverable.
        if (journalFile.exists()) {
            enterBrokenStateAndThrow(new IOException("the previous transaction hasn't been properly aborted/committed properly"));
        }

        final FSyncUtils fSyncUtils;
        cleanupTempDirectory();
        // An empty journal writes nothing, not even a journal file.
        if (!journal.isEmpty()) {
            // All symlink checks run before anything is written, so a rejected path leaves the
            // disk unchanged.
            for (RelFile file : journal.deletedDirectories) {
                ensureNoSymlinks(file);
            }
            for (RelFile file : journal.deletedFiles) {
                ensureNoSymlinks(file);
            }
            for (RelFile file : journal.createdDirectories) {
                ensureNoSymlinks(file);
            }
            for (Journal.WrittenFile file : journal.getWrittenFiles()) {
                ensureNoSymlinks(file.file);
            }

            fSyncUtils = new FSyncUtils();
            try {
                for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
                    try (InputStream is = wf.content.getAsNewStream()) {
                        failureInjector.shouldFailPhase1(wf.file);
                        final File file = getTempFile(wf);
                        fSyncUtils.writeAndSync(file, is);
                    }
                }

                // The journal is written only after every staged file is synced, so its presence
                // guarantees that the contents it refers to are durable.
                try (InputStream is = FileContentFactory.DEFAULT.fromObject(journal).getAsNewStream()) {
                    fSyncUtils.writeAndSync(journalFile, is);
                }
                failureInjector.shouldFailAfterWritingJournal();
            } catch (IOException e) {
                // A failure before replay removes the journal and staged files so that the next
                // init finds nothing to replay; cleanup errors are dropped so the original
                // exception is the one rethrown.
                try {
                    journalFile.delete();
                    cleanupTempDirectory();
                } catch (Throwable t) {
                    // Suppressed
                }
                throw e;
            }
            execJournal(journal);
        }
    }


    /**
     * Generated names escape "-" before mapping "/" to "--" so that distinct paths get distinct
     * names: "a-b/c" becomes "a-~b/c" and then "a-~b--c", while "a--b" becomes "a-~-~b" and cannot
     * collide with "a/b", which becomes "a--b".
     */
    private synchronized File getTempFile(Journal.WrittenFile f) {
        checkState();
        // If not specified, we generate a name.
        String tmpPath = f.getTmpPath();
        if (tmpPath == null) {
            tmpPath = f.file.getFullPath().replace("-", "-~").replace("/", "--");
        }
        return new File(tempDirectory, tmpPath);
    }

    /**
     * Hooks called before each staged write, before each replay step with its step number, and
     * right after the journal is written; throwing from one simulates a crash at that point.
     */
    public static interface FailureInjector {
        void shouldFailPhase1(RelFile destFile) throws IOException;
        void shouldFailPhase2(RelFile destFile, int phase2Step) throws IOException;
        void shouldFailAfterWritingJournal() throws IOException;
    }

    public static class NiceInjector implements FailureInjector {
        @Override
        public void shouldFailPhase1(RelFile destFile) {
        }

        @Override
        public void shouldFailPhase2(RelFile destFile, int step) {
        }

        @Override
        public void shouldFailAfterWritingJournal() {
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
