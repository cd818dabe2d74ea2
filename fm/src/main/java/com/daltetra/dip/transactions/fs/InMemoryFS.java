/*
 * Gives a writable, journaled file-system view whose changes are kept in an InMemoryDiff layered
 * over a read-only base, which can first be wrapped in an InMemoryCache. Every public operation is
 * synchronized on this object, checks the path against the current ProtectedFiles, and only then
 * delegates to the diff. Listing also drops protected entries from its result. The accumulated
 * changes can be turned into a Journal through buildJournal.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class InMemoryFS extends ReadWriteFSBase implements JournalizedFS {

    private final InMemoryDiff diff;
    /**
     * Starts as a fresh ProtectedFiles and can be replaced at any time; reads and writes of it
     * happen under the object's lock.
     */
    private ProtectedFiles protectedFiles = new ProtectedFiles();

    public InMemoryFS(ReadOnlyFS base, boolean cached, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        // When cached is true, base reads go through an InMemoryCache; otherwise the diff reads
        // the base directly.
        this.diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base, fileContentFactory);
    }

    public InMemoryFS(ReadOnlyFS base, boolean cached) {
        this(base, cached, base.getFileContentFactory());
    }

    public InMemoryFS() {
        // With no base, the diff sits over a BlackHoleFS without caching, so content only comes
        // from writes made through this object.
        this(new BlackHoleFS(), false);
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    public synchronized void setProtectedFiles(ProtectedFiles pf) {
        protectedFiles = pf;
    }

    @Override
    public synchronized Journal buildJournal() throws IOException {
        // The journal reflects whatever the diff holds at the moment of the call; the lock keeps
        // concurrent writes from changing it mid-build.
        return diff.buildJournal();
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.deleteFile(file);
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.deleteDirectory(directory);
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.makeDirectory(directory);
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        protectedFiles.assertNotProtected(file);
        diff.writeContentUnsafeNoMkdir(file, content);
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // Listing a protected directory fails, while listing an unprotected one hides protected
        // children instead of failing.
        protectedFiles.assertNotProtected(directory);
        List<RelFile> files = diff.listFilesUnordered(directory);
        Iterator<RelFile> filesIterator = files.iterator();
        // Entries are removed through the iterator of the list the diff returned, so that list
        // must allow removal.
        while (filesIterator.hasNext()) {
            RelFile file = filesIterator.next();
            if (protectedFiles.isProtected(file)) {
                filesIterator.remove();
            }
        }
        return files;
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        protectedFiles.assertNotProtected(src);
        // Both ends of a move are checked, so a file can neither leave nor enter a protected path.
        protectedFiles.assertNotProtected(dst);
        diff.moveFile(src, dst);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.readContentUnsafe(file);
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.getAttributes(file);
    }

    @VisibleForTesting
    public synchronized void checkInvariants() {
        diff.checkInvariants();
    }
}
