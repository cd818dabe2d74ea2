/*
 * File helpers for a directory tree: resolving relative paths kept inside a base, creating
 * directories, reading and writing UTF-8 files, recursive deletion, and rotation of name-ordered
 * files. forceDelete and deleteDirectory call each other to walk a tree; a symbolic link is
 * removed as a link and never followed. compressAndKeepLastFilesUpToSize and newestByNameFile both
 * treat a larger name as newer, so they need names that sort in time order, such as date stamps.
 */
package com.daltetra.dip.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DKUFileUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.files");

    /** The file at the given relative path under base; a path that leads outside base is refused. */
    public static File getWithin(File base, String... chunks) {
        // Normalizing the root lets startsWith compare against a clean absolute path. Example:
        // base /data with chunks "a" and "../../etc" resolves to /etc, which is refused. An
        // absolute chunk replaces everything before it, so it passes only if it lies under base.
        Path root = base.toPath().toAbsolutePath().normalize();
        Path p = root;
        for (String chunk : chunks) {
            p = p.resolve(chunk);
        }
        p = p.normalize();
        // startsWith compares whole name elements, so /database does not count as inside /data.
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("Path " + String.join("/", chunks) + " is outside of " + base);
        }
        return p.toFile();
    }

    public static boolean exists(File base, String path) {
        return getWithin(base, path).exists();
    }

    public static void mkdirs(File dir) throws IOException {
        // An existing directory is fine; an existing non-directory at that path makes
        // createDirectories throw.
        Files.createDirectories(dir.toPath());
    }

    public static void mkdirsParent(File f) throws IOException {
        // getAbsoluteFile gives a bare name such as "x.txt" a parent, the working directory,
        // instead of null.
        mkdirs(f.getAbsoluteFile().getParentFile());
    }

    public static String readFileToStringUTF8(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFileUTF8(File f, String content) throws IOException {
        writeFileUTF8(f, content, false);
    }

    public static void writeFileUTF8(File f, String content, boolean createParent) throws IOException {
        if (createParent) {
            mkdirsParent(f);
        }
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes a file, or a directory with its content; fails if it cannot be deleted. */
    public static void forceDelete(File f) throws IOException {
        // A symbolic link to a directory goes to the else branch and is deleted as a link; its
        // target is left untouched.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            deleteDirectory(f);
        } else if (!f.delete() && f.exists()) {
            throw new IOException("Unable to delete " + f);
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        // Children go first because a directory must be empty to delete. listFiles gives null when
        // the directory cannot be listed, and then only the delete below is tried.
        if (children != null && !Files.isSymbolicLink(dir.toPath())) {
            for (File child : children) {
                forceDelete(child);
            }
        }
        if (!dir.delete()) {
            throw new IOException("Unable to delete directory " + dir);
        }
    }

    /** Reads a file, gunzipping it if its name ends with .gz. */
    public static InputStream readWithAutoDecompress(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        // GZIPInputStream reads the gzip header here, so a .gz file that is not gzip fails at this
        // call.
        return f.getName().endsWith(".gz") ? new GZIPInputStream(is) : is;
    }

    /** The file of dir whose name matches the regex and sorts last, or null if none does. */
    public static File newestByNameFile(File dir, String regex) {
        Pattern pattern = Pattern.compile(regex);
        File[] files = dir.listFiles(f -> f.isFile() && pattern.matcher(f.getName()).matches());
        // Name order is lexicographic: with date-stamped names the latest date wins. The result is
        // null when no file matches or the directory cannot be listed.
        return files == null ? null : Arrays.stream(files).max(Comparator.comparing(File::getName)).orElse(null);
    }

    /**
     * Gzips the files prefix*suffix of dir other than keptFileName, then deletes the oldest (by name) of
     * those files, compressed or not, until they take at most maxSize bytes. keptFileName is never removed.
     */
    public static void compressAndKeepLastFilesUpToSize(File dir, String prefix, String suffix, long maxSize, String keptFileName) throws IOException {
        File[] toCompress = dir.listFiles(f -> f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(suffix)
                && !f.getName().equals(keptFileName));
        for (File f : toCompress == null ? new File[0] : toCompress) {
            // An existing .gz of the same name is overwritten.
            File gz = new File(dir, f.getName() + ".gz");
            try (InputStream is = new FileInputStream(f); OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
                is.transferTo(os);
            }
            // The source is deleted only after the try has closed both streams, so the gzip data
            // is complete before the original goes.
            forceDelete(f);
        }
        // This second listing also sees the .gz files written just now and those from earlier
        // runs.
        File[] all = dir.listFiles(f -> f.isFile() && f.getName().startsWith(prefix)
                && (f.getName().endsWith(suffix) || f.getName().endsWith(suffix + ".gz")));
        if (all == null) {
            return;
        }
        List<File> newestFirst = Stream.of(all).sorted(Comparator.comparing(File::getName).reversed()).collect(Collectors.toList());
        long total = 0;
        for (File f : newestFirst) {
            total += f.length();
            // The total includes files already deleted, so once it passes maxSize every older file
            // goes. Example: maxSize 100, sizes newest first 60, 50, 30 give totals 60, 110 and
            // 140, so the last two are deleted; keptFileName survives even when over.
            if (total > maxSize && !f.getName().equals(keptFileName)) {
                logger.info("Removing " + f + " to keep " + prefix + "*" + suffix + " files under " + maxSize + " bytes");
                forceDelete(f);
            }
        }
    }
}
