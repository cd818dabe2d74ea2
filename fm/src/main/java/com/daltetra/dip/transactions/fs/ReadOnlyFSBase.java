/*
 * Subclasses complete a file system by implementing the four primitives. Every query, listing and
 * read below is derived from them, so overriding one primitive changes all the methods built on
 * it. A null from getAttributes means the path does not exist, and the existence, type, time and
 * length methods all rest on that convention. Sorted listings, recursive walks and the tree dump
 * call back into listFiles and isDirectory, so each directory level costs one listing plus one
 * attribute lookup per entry.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds every ReadOnlyFS method on four primitives: listFilesUnordered, getFileContentFactory,
 * readContentUnsafe and getAttributes. String paths go through RelFile.fromPath. The "Unsafe" object
 * reads may return the instance held by the content (shared with caches); the others parse a new one.
 * The "Default" reads give a new instance of the class when the file does not exist.
 */
public abstract class ReadOnlyFSBase implements ReadOnlyFS {

    /**
     * Turns the null from getAttributes into an IOException, for the getters that have no value to
     * return for a missing path, namely last modification time and length.
     */
    private RelFileAttribute getExistingAttributes(RelFile file) throws IOException {
        RelFileAttribute attrs = getAttributes(file);
        if (attrs == null) {
            throw new IOException("File not found: " + file);
        }
        return attrs;
    }

    /**
     * Reflection needs a no-argument constructor reachable from here. A class lacking one, an
     * abstract class, or a constructor that throws all end as an IOException carrying the cause,
     * so callers handle a single exception type.
     */
    private static <T> T newDefault(Class<T> clazz) throws IOException {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IOException("Cannot build a default " + clazz.getName(), e);
        }
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        RelFileAttribute attrs = getAttributes(file);
        // A missing path gives false rather than an exception, and so does a directory;
        // isDirectory below follows the same pattern.
        return attrs != null && attrs.getFileType() == RelFileAttribute.FileType.FILE;
    }

    @Override
    public boolean isDirectory(RelFile file) throws IOException {
        RelFileAttribute attrs = getAttributes(file);
        return attrs != null && attrs.getFileType() == RelFileAttribute.FileType.DIRECTORY;
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        return getAttributes(file) != null;
    }

    @Override
    public long getLastModified(RelFile file) throws IOException {
        return getExistingAttributes(file).getLastModified();
    }

    @Override
    public long getLength(RelFile file) throws IOException {
        return getExistingAttributes(file).getLength();
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        // The list is copied before sorting, so the collection returned by the primitive is never
        // modified. Order follows RelFile.compareTo element by element, e.g. children named abc, b
        // and B come back as B, abc, b.
        List<RelFile> ret = new ArrayList<>(listFilesUnordered(directory));
        Collections.sort(ret);
        return ret;
    }

    @Override
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        List<RelFile> ret = new ArrayList<>();
        for (RelFile rf : listFiles(directory)) {
            // The filter receives this file system along with the path, so it can look up
            // attributes. It runs on the already sorted list, so the result stays sorted.
            if (filter.accept(this, rf)) {
                ret.add(rf);
            }
        }
        return ret;
    }

    /**
     * The files (not the directories) under the directory, at any depth, sorted. A directory the
     * filter rejects is not entered.
     */
    @Override
    public List<RelFile> listRecursive(RelFile directory, RelFileFilter filter) throws IOException {
        List<RelFile> ret = new ArrayList<>();
        for (RelFile rf : listFiles(directory, filter)) {
            // Directories pass through the filter too, so a filter that accepts files by name must
            // still accept directories for their contents to be reached. A directory's files are
            // inserted where the directory sorts, so the whole result is sorted: a top level
            // holding directory a (containing x), file b and directory c (containing y) gives a/x,
            // b, c/y.
            if (isDirectory(rf)) {
                ret.addAll(listRecursive(rf, filter));
            } else {
                ret.add(rf);
            }
        }
        return ret;
    }

    @Override
    public List<RelFile> listRecursive(RelFile directory) throws IOException {
        return listRecursive(directory, (fs, f) -> true);
    }

    @Override
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return readContentUnsafe(file).getAsNewObject(clazz);
    }

    @Override
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return readContentUnsafe(file).getAsObject(clazz);
    }

    @Override
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
        // isFile is tested first, so a directory at the path also yields the default object
        // instead of an error. The path is then looked up a second time by the read itself.
        return isFile(file) ? readObject(file, clazz) : newDefault(clazz);
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return isFile(file) ? readObjectUnsafe(file, clazz) : newDefault(clazz);
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        return readContentUnsafe(file).getAsNewBytes();
    }

    @Override
    public String readStringUTF8(RelFile file) throws IOException {
        return readContentUnsafe(file).getAsString();
    }

    @Override
    public RelFileInputStream readStream(RelFile file) throws IOException {
        return new RelFileInputStream(file, readContentUnsafe(file).getAsNewStream());
    }

    @Override
    public CompressedFileData readCompressedBytesUnsafe(RelFile file) throws IOException {
        return readContentUnsafe(file).getCompressedFileData();
    }

    @Override
    public byte[] getHash(RelFile file) throws IOException {
        return readContentUnsafe(file).getHash();
    }

    /**
     * One line per file and directory under the root, directories ending with "/".
     */
    @Override
    public String dumpTree() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The root's own path is never printed, so an empty tree gives an empty string.
        dumpTree(RelFile.root(), sb);
        return sb.toString();
    }

    private void dumpTree(RelFile directory, StringBuilder sb) throws IOException {
        for (RelFile rf : listFiles(directory)) {
            if (isDirectory(rf)) {
                // A directory's line comes before its contents, which gives a sorted depth-first
                // listing, e.g. a/, a/x, b.
                sb.append(rf.getFullPath()).append("/\n");
                dumpTree(rf, sb);
            } else {
                sb.append(rf.getFullPath()).append("\n");
            }
        }
    }

    @Override
    public List<RelFile> listFiles(String directory) throws IOException {
        // The String overloads only parse the path and call the RelFile form, so a subclass that
        // overrides a RelFile method changes the String form too. Empty parts are dropped while
        // parsing, so "/a//b/" reaches the RelFile method as a/b, and an empty string reaches it
        // as the root.
        return listFiles(RelFile.fromPath(directory));
    }

    @Override
    public <T> T readObject(String file, Class<T> clazz) throws IOException {
        return readObject(RelFile.fromPath(file), clazz);
    }

    @Override
    public String readStringUTF8(String file) throws IOException {
        return readStringUTF8(RelFile.fromPath(file));
    }

    @Override
    public boolean isFile(String file) throws IOException {
        return isFile(RelFile.fromPath(file));
    }

    @Override
    public boolean isDirectory(String file) throws IOException {
        return isDirectory(RelFile.fromPath(file));
    }

    @Override
    public <T> T readObjectUnsafe(String file, Class<T> clazz) throws IOException {
        return readObjectUnsafe(RelFile.fromPath(file), clazz);
    }

    @Override
    public List<RelFile> listRecursive(String directory, RelFileFilter filter) throws IOException {
        return listRecursive(RelFile.fromPath(directory), filter);
    }

    @Override
    public List<RelFile> listRecursive(String directory) throws IOException {
        return listRecursive(RelFile.fromPath(directory));
    }

    @Override
    public boolean exists(String file) throws IOException {
        return exists(RelFile.fromPath(file));
    }

    @Override
    public List<RelFile> listFiles(String directory, RelFileFilter filter) throws IOException {
        return listFiles(RelFile.fromPath(directory), filter);
    }

    @Override
    public long getLastModified(String file) throws IOException {
        return getLastModified(RelFile.fromPath(file));
    }

    @Override
    public long getLength(String file) throws IOException {
        return getLength(RelFile.fromPath(file));
    }

    @Override
    public <T> T readObjectDefault(String file, Class<T> clazz) throws IOException {
        return readObjectDefault(RelFile.fromPath(file), clazz);
    }

    @Override
    public byte[] readBytes(String file) throws IOException {
        return readBytes(RelFile.fromPath(file));
    }

    @Override
    public RelFileInputStream readStream(String file) throws IOException {
        return readStream(RelFile.fromPath(file));
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String file, Class<T> clazz) throws IOException {
        return readObjectDefaultUnsafe(RelFile.fromPath(file), clazz);
    }

    @Override
    public byte[] getHash(String file) throws IOException {
        return getHash(RelFile.fromPath(file));
    }
}
