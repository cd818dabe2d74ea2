/*
 * Implements ReadOnlyFS by forwarding each call to the file system returned by getDelegateFS.
 * Every forwarded call except getFileContentFactory runs inside wrapFSAccess, so a subclass can
 * add behaviour around all accesses by overriding one method. Streams from readStream also pass
 * through wrapFSInputStream, inside the same wrapped call. By default both hooks call straight
 * through and return results unchanged. getDelegateFS is invoked anew inside each wrapped call
 * rather than cached.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

public abstract class ProxiedReadOnlyFS implements ReadOnlyFS {
    /**
     * The default runs the call directly and lets its IOException or return value pass through
     * unchanged.
     */
    protected <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        return r.call();
    }

    protected void wrapFSAccess(WrappedMethodCallVoid r) throws IOException {
        // The void form is adapted to the generic form by returning null, so overriding the
        // generic method alone also covers void calls.
        wrapFSAccess(() -> {
            r.call();
            return null;
        });
    }

    /**
     * The default returns the stream unchanged. Later reads on the stream happen after
     * wrapFSAccess has returned, so they are outside that wrapper unless this hook adds behaviour.
     */
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) throws IOException {
        return stream;
    }

    /**
     * Called inside each lambda, so the delegate is looked up only when the wrapper runs the call.
     */
    protected abstract ReadOnlyFS getDelegateFS();

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The lambda defers both the delegate lookup and the call until wrapFSAccess chooses to
        // run it.
        return wrapFSAccess(() -> {
            return getDelegateFS().listFilesUnordered(directory);
        });
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readContentUnsafe(file);
        });
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        // The primitive result is boxed into T by the lambda and unboxed on return; the delegate's
        // boolean can never be null here.
        return wrapFSAccess(() -> {
            return getDelegateFS().isFile(file);
        });
    }

    @Override
    public boolean isDirectory(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().isDirectory(file);
        });
    }

    @Override
    public long getLastModified(RelFile file) throws IOException {
        // As with the boolean methods, the long is boxed through the generic wrapper and unboxed
        // on return.
        return wrapFSAccess(() -> {
            return getDelegateFS().getLastModified(file);
        });
    }

    @Override
    public long getLength(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().getLength(file);
        });
    }

    @Override
    public List<RelFile> listFiles(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listFiles(path);
        });
    }

    @Override
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObject(file, clazz);
        });
    }

    @Override
    public <T> T readObject(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObject(path, clazz);
        });
    }

    @Override
    public String readStringUTF8(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readStringUTF8(path);
        });
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().isFile(path);
        });
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().isDirectory(path);
        });
    }

    @Override
    public <T> T readObjectUnsafe(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectUnsafe(path, clazz);
        });
    }

    @Override
    public String dumpTree() throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().dumpTree();
        });
    }

    @Override
    public List<RelFile> listRecursive(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listRecursive(file);
        });
    }

    @Override
    public List<RelFile> listRecursive(RelFile file, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listRecursive(file, filter);
        });
    }

    @Override
    public List<RelFile> listRecursive(String path, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listRecursive(path, filter);
        });
    }

    @Override
    public List<RelFile> listRecursive(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listRecursive(path);
        });
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().exists(file);
        });
    }

    @Override
    public boolean exists(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().exists(path);
        });
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listFiles(directory);
        });
    }

    @Override
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listFiles(directory, filter);
        });
    }

    @Override
    public List<RelFile> listFiles(String path, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().listFiles(path, filter);
        });
    }

    @Override
    public long getLastModified(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().getLastModified(path);
        });
    }

    @Override
    public long getLength(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().getLength(path);
        });
    }

    @Override
    public <T> T readObjectDefault(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectDefault(path, clazz);
        });
    }

    @Override
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectDefault(file, clazz);
        });
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readBytes(file);
        });
    }

    @Override
    public byte[] readBytes(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readBytes(path);
        });
    }

    @Override
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectUnsafe(file, clazz);
        });
    }

    @Override
    public CompressedFileData readCompressedBytesUnsafe(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readCompressedBytesUnsafe(file);
        });
    }

    @Override
    public String readStringUTF8(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readStringUTF8(file);
        });
    }

    @Override
    public RelFileInputStream readStream(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            // The stream hook runs inside the access wrapper, so both see the same call, and
            // exceptions from either propagate to the caller.
            return wrapFSInputStream(getDelegateFS().readStream(file));
        });
    }

    @Override
    public RelFileInputStream readStream(String path) throws IOException {
        return wrapFSAccess(() -> {
            return wrapFSInputStream(getDelegateFS().readStream(path));
        });
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectDefaultUnsafe(path, clazz);
        });
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().readObjectDefaultUnsafe(file, clazz);
        });
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            // Whatever the delegate returns is passed back as is, including null when the delegate
            // reports no such file.
            return getDelegateFS().getAttributes(file);
        });
    }

    @Override
    public byte[] getHash(RelFile file) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().getHash(file);
        });
    }

    @Override
    public byte[] getHash(String path) throws IOException {
        return wrapFSAccess(() -> {
            return getDelegateFS().getHash(path);
        });
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        // Not routed through wrapFSAccess: the delegate is fetched and queried directly, since
        // this method declares no IOException.
        return getDelegateFS().getFileContentFactory();
    }

    /**
     * A custom functional interface is needed because java.util.function types cannot throw the
     * checked IOException these lambdas do.
     */
    public interface WrappedMethodCallVoid {
        void call() throws IOException;
    }

    /**
     * Same reason as the void form; T is the boxed result type of the forwarded call.
     */
    public interface WrappedMethodCall<T> {
        T call() throws IOException;
    }

}
