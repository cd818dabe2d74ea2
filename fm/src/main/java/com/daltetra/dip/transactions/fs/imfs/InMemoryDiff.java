/*
 * Records writes, directory creations and deletions over a read-only base, and answers reads by
 * checking the change map first, then the base unless a changed ancestor masks it. Every lookup of
 * the base goes through isBaseHidden, which walks the ancestors of a path. buildJournal walks the
 * changes in key order and turns each one into the deletions, creations and writes that bring the
 * base to this view. checkInvariants can be called after any change to assert that nothing written
 * hangs under a missing directory.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ReadWriteFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Changes made over a read-only base, kept in memory until buildJournal turns them into a Journal.
 * Each changed path holds a written file, a created directory or a deletion. A deletion, a file,
 * or a directory created where something was deleted hides everything the base has below that
 * path. Not thread-safe: InMemoryFS synchronizes the calls. Moves copy then delete.
 */
public class InMemoryDiff extends ReadWriteFSBase {
    /**
     * DELETED marks a path absent in this view even when the base has it.
     */
    private enum Kind { FILE, DIRECTORY, DELETED }

    private static final class Entry {
        final Kind kind;
        final FileContent content;
        final long lastModified;
        /** For a directory: created where the base had something, so the base below it is hidden. */
        final boolean hidesBase;

        Entry(Kind kind, FileContent content, boolean hidesBase) {
            this.kind = kind;
            this.content = content;
            // The time is taken when the change is recorded, so rewriting a file refreshes it;
            // directories report -1 instead.
            this.lastModified = System.currentTimeMillis();
            this.hidesBase = hidesBase;
        }

        boolean hidesBaseBelow() {
            return kind != Kind.DIRECTORY || hidesBase;
        }
    }

    private final ReadOnlyFS base;
    /**
     * The map is sorted by path, which lets listFilesUnordered and deleteDirectory reach
     * everything under a directory as one run of keys after it.
     */
    private final TreeMap<RelFile, Entry> changes = new TreeMap<>();

    public InMemoryDiff(ReadOnlyFS base, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        this.base = base;
    }

    public InMemoryDiff() {
        this(new BlackHoleFS(), FileContentFactory.DEFAULT);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    /** True when a changed strict ancestor of the file hides what the base has at the file. */
    private boolean isBaseHidden(RelFile file) {
        // Stops at the first changed ancestor that masks the base: with a deleted, a/b/c is hidden
        // even if a/b has no entry.
        for (RelFile p = file.getParent(); p != null; p = p.getParent()) {
            Entry e = changes.get(p);
            if (e != null && e.hidesBaseBelow()) {
                return true;
            }
        }
        return false;
    }

    private RelFileAttribute getBaseAttributes(RelFile file) throws IOException {
        return isBaseHidden(file) ? null : base.getAttributes(file);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        // A change at the path wins over the base, and DELETED falls to the default branch, so the
        // path reads as absent.
        Entry e = changes.get(file);
        if (e == null) {
            return getBaseAttributes(file);
        }
        switch (e.kind) {
            case FILE:
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, e.lastModified, e.content.getUncompressedLength());
            case DIRECTORY:
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
            default:
                return null;
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        if (!isDirectory(directory)) {
            throw new IOException(directory + " is not a directory");
        }
        Set<RelFile> ret = new HashSet<>();
        Entry e = changes.get(directory);
        // Base children count only when neither an ancestor nor the directory's own change masks
        // the base.
        if (!isBaseHidden(directory) && (e == null || !e.hidesBaseBelow())) {
            ret.addAll(base.listFilesUnordered(directory));
        }
        // Stops at the first key that is not under directory, which relies on descendants sorting
        // right after their directory.
        for (Map.Entry<RelFile, Entry> child : changes.tailMap(directory, false).entrySet()) {
            RelFile rf = child.getKey();
            if (!rf.isStrictChildOf(directory)) {
                break;
            }
            // Only direct children are listed; deeper changes are skipped, but the walk goes on
            // because they sit between children.
            if (rf.length() == directory.length() + 1) {
                // A deletion removes the base child it shadows: if the base lists a/x and a/y, and
                // the diff deletes a/y and writes a/z, the listing is a/x and a/z.
                if (child.getValue().kind == Kind.DELETED) {
                    ret.remove(rf);
                } else {
                    ret.add(rf);
                }
            }
        }
        return new ArrayList<>(ret);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        Entry e = changes.get(file);
        if (e == null) {
            if (isBaseHidden(file)) {
                throw new IOException("File not found: " + file);
            }
            return base.readContentUnsafe(file);
        }
        if (e.kind != Kind.FILE) {
            throw new IOException("Not a file: " + file);
        }
        return e.content;
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        // The parent is checked in this view, so writing under a deleted directory fails until
        // that directory is made again.
        if (file.isRoot() || !isDirectory(file.getParent())) {
            throw new IOException("Parent directory does not exist: " + file);
        }
        if (isDirectory(file)) {
            throw new IOException("Cannot write a directory: " + file);
        }
        // Replaces any earlier file or deletion at the path; hidesBase stays false because a file
        // masks the base below it anyway.
        changes.put(file, new Entry(Kind.FILE, content, false));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        // An existing path answers at once: true for a directory, and false for a file, which is
        // left alone.
        RelFileAttribute attrs = getAttributes(directory);
        if (attrs != null) {
            return attrs.getFileType() == RelFileAttribute.FileType.DIRECTORY;
        }
        // Missing parents are created first, recursively; the root cannot be created here, so
        // reaching it without attributes fails.
        if (directory.isRoot() || !makeDirectory(directory.getParent())) {
            return false;
        }
        Entry previous = changes.get(directory);
        // An entry found here can only be a deletion, since a visible path returned earlier. The
        // new directory then keeps the old base content hidden: after deleting a and making a
        // again, a lists nothing from the base.
        changes.put(directory, new Entry(Kind.DIRECTORY, null, previous != null));
        return true;
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        RelFileAttribute attrs = getAttributes(file);
        // Only files are marked; a directory or an absent path adds no change.
        if (attrs != null && attrs.getFileType() == RelFileAttribute.FileType.FILE) {
            changes.put(file, new Entry(Kind.DELETED, null, false));
        }
        // True when the path is now absent, so deleting a missing file returns true and a
        // directory returns false.
        return getAttributes(file) == null;
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) {
            throw new IOException("Cannot delete the root directory");
        }
        if (isDirectory(directory)) {
            // Drops every pending change below the directory, since the deletion already masks all
            // of it.
            changes.tailMap(directory, false).entrySet().removeIf(c -> c.getKey().isStrictChildOf(directory));
            changes.put(directory, new Entry(Kind.DELETED, null, false));
        }
        return getAttributes(directory) == null;
    }

    /**
     * Replaying the journal on the base gives the tree seen through this diff. Deletions and
     * directory creations of paths the base never had are left out.
     */
    public Journal buildJournal() throws IOException {
        Journal journal = new Journal();
        for (Map.Entry<RelFile, Entry> c : changes.entrySet()) {
            RelFile rf = c.getKey();
            Entry e = c.getValue();
            // Paths under a masking ancestor see no base entry here, so they emit no deletion of
            // their own; the ancestor's deletion covers them.
            RelFileAttribute baseAttrs = getBaseAttributes(rf);
            boolean onBaseFile = baseAttrs != null && baseAttrs.getFileType() == RelFileAttribute.FileType.FILE;
            boolean onBaseDir = baseAttrs != null && baseAttrs.getFileType() == RelFileAttribute.FileType.DIRECTORY;
            if (e.kind == Kind.FILE) {
                if (onBaseDir) {
                    journal.deletedDirectories.add(rf);
                }
                journal.addWrittenFile(new Journal.WrittenFile(rf, e.content));
            } else if (e.kind == Kind.DIRECTORY) {
                if (onBaseFile) {
                    journal.deletedFiles.add(rf);
                } else if (onBaseDir && e.hidesBase) {
                    journal.deletedDirectories.add(rf);
                }
                // A plain directory over an existing base directory needs no entry.
                if (!onBaseDir || e.hidesBase) {
                    journal.createdDirectories.add(rf);
                }
            } else if (onBaseFile) {
                journal.deletedFiles.add(rf);
            } else if (onBaseDir) {
                journal.deletedDirectories.add(rf);
            }
        }
        return journal;
    }

    /**
     * Every written file and created directory must sit in a directory of this view.
     */
    public void checkInvariants() {
        try {
            for (Map.Entry<RelFile, Entry> c : changes.entrySet()) {
                // Deletions are exempt, since they only mask the base.
                if (c.getValue().kind != Kind.DELETED && !isDirectory(c.getKey().getParent())) {
                    throw new IllegalStateException("Orphan change: " + c.getKey());
                }
            }
        } catch (IOException e) {
            // An IOException from the view becomes an unchecked failure, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
