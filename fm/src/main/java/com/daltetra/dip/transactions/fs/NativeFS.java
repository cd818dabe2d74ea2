/*
 * Exposes a directory on the local disk as a read-write file system whose RelFile paths are
 * resolved against a fixed root. Most operations first reject paths under a ProtectedFiles prefix.
 * When rejectSymlinks is on, they then inspect each path from rf.walk() without following links
 * and fail on any symbolic link. Listing silently drops entries that are protected, vanished,
 * neither file nor directory, or rejected as links. Writes go either straight to the target or,
 * unless skipAtomicWrite, to a sibling ".__tmp__" file that the returned stream's close renames
 * over the target. Debug parameters read at construction can add delays, logging and timing
 * metrics.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class NativeFS extends ReadWriteFSBase {
    protected final File root;
    protected final String rootStr;
    /**
     * When false, both symlink checks return at once, so links anywhere in a path are followed
     * like ordinary entries.
     */
    protected boolean rejectSymlinks;
    /**
     * True writes into the target file directly; false routes writes through a temporary sibling
     * renamed on close.
     */
    private final boolean skipAtomicWrite;
    /**
     * When true, listing skips the per-entry attribute read, so entries that are neither files nor
     * directories may be listed.
     */
    private boolean skipFileTypeCheck;
    /**
     * Starts with the default prefixes; each prefix also protects its descendants, and matches
     * both block direct access and hide entries from listings.
     */
    protected ProtectedFiles protectedFiles = new ProtectedFiles();

    /**
     * Debug toggles and delays are read once per instance; a delay of zero disables the matching
     * sleep.
     */
    private final boolean measurePerformance = DKUApp.getParams().getBoolParam("dku.debugging.toggles.nativeFS.measurePerformance", false);
    private final boolean logGetAttributes = DKUApp.getParams().getBoolParam("dku.debugging.toggles.nativeFS.logGetAttributes", false);
    private final long mkdirDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.mkdir", 0);
    private final long writeStreamNoMkdirDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.writeStreamNoMkdir", 0);
    private final long getAttributesDelayMs = DKUApp.getParams().getLongParam("dku.debugging.delays.nativeFS.getAttributes", 0);

    public NativeFS(File root) throws IOException {
        this(root, FileContentFactory.DEFAULT);
    }

    /**
     * Defaults to skipAtomicWrite = true, so writes through this constructor go directly to the
     * target file.
     */
    public NativeFS(File root, FileContentFactory fileContentFactory) throws IOException {
        this(root, DKUApp.getParams().getBoolParam("dku.core.fs.native.skipFileTypeCheck", false), true,
            fileContentFactory);
    }

    public NativeFS(File root, boolean skipFileTypeCheck, boolean skipAtomicWrite,
            FileContentFactory fileContentFactory) throws IOException {
        // rejectSymlinks comes from configuration and defaults to false.
        this(root, skipFileTypeCheck, skipAtomicWrite,
            DKUApp.getParams().getBoolParam("dku.core.fs.checkSymlinksAtReadTime", false), fileContentFactory);
    }

    public NativeFS(File root, boolean skipFileTypeCheck, boolean skipAtomicWrite, boolean rejectSymlinks,
            FileContentFactory fileContentFactory) throws IOException {
        super(fileContentFactory);
        // A missing root or a root that is a plain file fails here, before any field is set.
        if (!root.isDirectory()) {
            throw new FileNotFoundException(root.getAbsolutePath() + " is not a directory");
        }
        this.root = root;
        // Canonical form resolves any links in the root itself, while root keeps the File as given
        // and is what every RelFile resolves against.
        this.rootStr = root.getCanonicalFile().getAbsolutePath();
        this.skipFileTypeCheck = skipFileTypeCheck;
        this.skipAtomicWrite = skipAtomicWrite;
        this.rejectSymlinks = rejectSymlinks;
    }

    public File getRoot() {
        return root;
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    /**
     * Package-private, so code in this package can change listing behaviour after construction.
     */
    void setSkipFileTypeCheck(boolean skipFileTypeCheck) {
        this.skipFileTypeCheck = skipFileTypeCheck;
    }

    private void ensureNoSymlinkSingleFile(final RelFile rf) throws IOException {
        File file = rf.resolve(root);
        ensureNoSymlinkSingleFile(file);
    }

    /**
     * Only the final component is checked, and NOFOLLOW_LINKS makes the link itself, not its
     * target, be inspected. A path that does not exist passes, so creating a new file is never
     * blocked here.
     */
    private void ensureNoSymlinkSingleFile(final File file) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        final BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            // The file doesn't exist for sure: simply don't raise errors
            return;
        } catch (IOException e) {
            // File.exists follows links, so a failed attribute read on an absent path counts as
            // success, and the error is rethrown only when something is there.
            if (!file.exists())
                return;
            else
                throw e;
        }
        if (attrs.isSymbolicLink()) {
            throw new IOException("Rejected symlink: " + file.toPath());
        }
    }

    private void ensureNoSymlinks(final RelFile rf) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        // Each RelFile produced by walk() gets the single-entry check, so one link anywhere in
        // that sequence fails the whole call.
        for (final RelFile parentRf : rf.walk()) {
            ensureNoSymlinkSingleFile(parentRf);
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The protected check runs before the symlink walk, so a protected path always fails with
        // the "is protected" message.
        protectedFiles.assertNotProtected(directory);
        ensureNoSymlinks(directory);
        // At this point, protectedFiles are removed

        List<RelFile> out = new ArrayList<>();
        File realFile = directory.resolve(root);
        // A missing path, like a plain file, ends at the "is not a directory" exception below.
        if (realFile.isDirectory()) {
            String[] names = realFile.list();
            // File.list returns null on an I/O error even when isDirectory was just true.
            if (names == null) {
                throw new IOException("Unable to list directory: " + realFile.getAbsolutePath());
            }
            for (String name : names) {

                RelFile newRelFile = directory.append(name);
                // Protected children are skipped silently rather than raising, unlike a protected
                // directory argument.
                if (!protectedFiles.isProtected(newRelFile)) {
                    if (!skipFileTypeCheck) {
                        BasicFileAttributes attrs;
                        try {
                            // This read follows links, so a link to a regular file passes this
                            // test and is removed only by the symlink check below.
                            attrs = Files.readAttributes(newRelFile.resolve(root).toPath(),
                                BasicFileAttributes.class);
                        } catch (NoSuchFileException e) {
                            // Dangling link, or entry removed since the directory was read
                            continue;
                        }
                        if (!attrs.isDirectory() && !attrs.isRegularFile()) {
                            // Not a file and not a directory
                            continue;
                        }
                    }

                    try {
                        // Any IOException here, not only a rejected link, drops the entry instead
                        // of failing the listing.
                        ensureNoSymlinkSingleFile(newRelFile);
                    } catch (IOException e) {
                        // Do not include symlinks.
                        continue;
                    }

                    out.add(newRelFile);
                }
            }
            return out;
        } else {
            throw new IOException(directory + " is not a directory");
        }
    }

    public ZipReadFS readZip(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        // Only the archive path is checked; entries inside it are read by ZipReadFS.
        ensureNoSymlinks(file);
        // At this point, protectedFiles are removed

        return new ZipReadFS(resolve(file));
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        // Symlinks are not checked here

        long length = getLength(file);
        return fileContentFactory.fromUncompressedStreamSupplier(() -> FileUtils.openInputStream(file.resolve(root)), length);
    }

    @Override
    @Nullable
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        // The sleep runs before the timing context opens, so injected delay is not counted in the
        // metric.
        if (getAttributesDelayMs > 0) {
            DKUtils.unsafeSleep(getAttributesDelayMs);
        }
        if (logGetAttributes) {
            logger.info("NativeFS.getAttributes: " + resolve(file));
        }
        try (final DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(measurePerformance, "dku.core.fs.native.getAttributes")) {
            protectedFiles.assertNotProtected(file);
            try {
                // A link anywhere in the path is reported as a missing file, so callers see null
                // instead of an error.
                ensureNoSymlinks(file);
            } catch (IOException e) {
                // When in doubt, report that the file doesn't exist: symlinks are then simply not listed.
                return null;
            }
            // At this point, protectedFiles are removed

            final File resolvedFile = file.resolve(root);
            // In some rare conditions this may raise NoSuchFileException
            final BasicFileAttributes bfa;
            try {
                // Unlike the symlink check, this read follows links, which matters when
                // rejectSymlinks is off.
                bfa = Files.readAttributes(resolvedFile.toPath(), BasicFileAttributes.class);
            } catch (NoSuchFileException e1) {
                // The file doesn't exist for sure: simply don't raise errors
                return null;
            } catch (IOException e1) {
                // Same fallback as the symlink check: an error on an absent path means "not
                // found", otherwise it propagates.
                if (!resolvedFile.exists()) {
                    return null;
                } else {
                    throw e1;
                }
            }

            if (bfa.isRegularFile()) {
                // Files carry modification time in milliseconds and size; directories use -1 for
                // both, and other types such as devices throw.
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, bfa.lastModifiedTime().toMillis(),
                        bfa.size());
            } else if (bfa.isDirectory()) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
            } else {
                throw new IOException("Unsupported file type:" + file);
            }
        }

    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        // Must fail if this file is a symlink
        ensureNoSymlinks(file);
        // At this point, protectedFiles are removed

        File resolved = file.resolve(root);
        // Only regular files are deleted. A directory at this path stays, so the method returns
        // false; a missing path returns true.
        if (resolved.isFile()) {
            resolved.delete();
        }

        return !resolved.exists();
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        ensureNoSymlinks(directory);
        // At this point, protectedFiles are removed

        File resolved = directory.resolve(root);
        if (resolved.isDirectory()) {
            try {
                // Failures are swallowed because the existence check below decides the result.
                DKUFileUtils.deleteDirectory(resolved);
            } catch (IOException e) {
                // we checked it was a directory right above, so
                // this file is being actively manipulated
            }
        }

        // True whenever nothing remains at the path, including when nothing was there to begin
        // with.
        return !resolved.exists();
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (mkdirDelayMs > 0) {
            DKUtils.unsafeSleep(mkdirDelayMs);
        }
        try (final DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(measurePerformance, "dku.core.fs.native.makeDirectory")) {
            protectedFiles.assertNotProtected(directory);
            ensureNoSymlinks(directory);
            // At this point, protectedFiles are removed

            File resolved = directory.resolve(root);
            // mkdirs creates missing parents. Its result is ignored because an existing directory
            // also counts as success, while an existing plain file yields false.
            resolved.mkdirs();
            return resolved.isDirectory();
        }
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile rfile) throws IOException {
        // A fresh array holds false, so the stream's close always installs the temporary file over
        // the target.
        return writeStreamNoMkdir(rfile, new boolean[1]);
    }

    private RelFileOutputStream writeStreamNoMkdir(RelFile rfile, boolean[] failed) throws IOException {
        if (writeStreamNoMkdirDelayMs > 0) {
            DKUtils.unsafeSleep(writeStreamNoMkdirDelayMs);
        }
        protectedFiles.assertNotProtected(rfile);
        ensureNoSymlinks(rfile);
        // At this point, protectedFiles are removed

        File tmpFile;

        File nativeFile = rfile.resolve(root);
        FileOutputStream fos;

        if (skipAtomicWrite) {
            tmpFile = null;
            // Opening truncates the target at once, so readers can see partial content until the
            // writer finishes.
            fos = new FileOutputStream(nativeFile);
        } else {
            // For example a/b.csv is written as a/b.csv.__tmp__. The temp name is checked
            // separately because FileOutputStream would follow a link placed there.
            tmpFile = new File(nativeFile.getPath() + ".__tmp__");
            ensureNoSymlinkSingleFile(tmpFile);
            // No parent directories are created; a missing parent makes this constructor throw
            // FileNotFoundException.
            fos = new FileOutputStream(tmpFile);
        }
        return new RelFileOutputStream(rfile, fos) {

            // The flag makes close idempotent, so a second close neither closes twice nor repeats
            // the rename.
            boolean closed = false;

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    // The stream is closed first so all bytes reach the temporary file before it
                    // is moved or deleted.
                    super.close();
                    // On failure only the temporary file is removed and the previous target
                    // content stays intact.
                    if (tmpFile != null && failed[0]) {
                        tmpFile.delete();
                    } else if (tmpFile != null) {
                        if (nativeFile.exists()) {
                            // Commons IO moveFile refuses an existing destination, so the target
                            // is deleted first; between the two steps the target briefly does not
                            // exist.
                            DKUFileUtils.forceDelete(nativeFile);
                        }
                        FileUtils.moveFile(tmpFile, nativeFile);
                    }
                }
            }

        };
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile rfile, FileContent content) throws IOException {
        // The flag is cleared only after a full copy. If opening the input or copying throws, the
        // output's close still sees true and discards the temp file.
        boolean[] failed = {true};
        try (
                OutputStream os = writeStreamNoMkdir(rfile, failed);
                InputStream is = content.getAsNewStream();
                ) {
            // Uses a 64 KiB copy buffer. Resources close in reverse order: the input first, then
            // the output, whose close performs the rename once the copy has completed.
            IOUtils.copyLarge(is, os, new byte[65536]);
            failed[0] = false;
        }
    }

    public File resolve(RelFile f) {
        // No protected or symlink checks apply to this raw resolution.
        return f.resolve(root);
    }

    public RelFile relativize(File file) throws IOException {
        // Both paths must be of the same kind, absolute or relative, or Path.relativize throws.
        // For example, root /data and file /data/a/b.txt give "a/b.txt", and a file outside root
        // gives ".." segments.
        String relativized = root.toPath().relativize(file.toPath()).toString();
        if (DKUtils.isOsWindows()) { // Let's not require backslashes in the RelFile constructor ...
            relativized = relativized.replace('\\', '/');
        }
        return RelFile.fromPath(relativized);
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        // Only dst goes through the protected and symlink checks; src is validated by existence
        // alone.
        if (!exists(src)) {
            throw new IOException(src + " doesn't exist");
        }
        protectedFiles.assertNotProtected(dst);
        ensureNoSymlinks(dst);
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        if (dst.getParent() != null) {
            // The makeDirectory result is ignored; if the parent cannot be created, the rename
            // below fails and raises instead.
            makeDirectory(dst.getParent());
        }
        // Moving a path onto itself is a no-op once the source is known to exist.
        if (!src.equals(dst)) {
            File from = src.resolve(root);
            File to = dst.resolve(root);
            // renameTo reports failure only through its return value, for example across file
            // systems.
            if (!from.renameTo(to)) {
                throw new IOException("Unable to rename " + from + " into " + to);
            }
        }
    }

    /**
     * Used only by the getAttributes logging toggle.
     */
    private static final Logger logger = Logger.getLogger("dku.transactions.nativefs");
}
