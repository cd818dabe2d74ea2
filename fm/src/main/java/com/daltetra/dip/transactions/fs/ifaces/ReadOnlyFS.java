/*
 * Declares the read side of a file system: listing, existence and type checks, timestamps,
 * lengths, hashes and content reads, with many methods offered in both a RelFile form and a String
 * path form. The two default methods build directory views by wrapping the instance in
 * SubReadWriteFS. CompressedFileData carries compressed bytes together with their compressor and
 * the length they expand to.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.SubReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

public interface ReadOnlyFS {
    List<RelFile> listFilesUnordered(RelFile directory) throws IOException;

    FileContentFactory getFileContentFactory();

    FileContent readContentUnsafe(RelFile file) throws IOException;

    boolean isFile(RelFile file) throws IOException;

    boolean isDirectory(RelFile file) throws IOException;

    long getLastModified(RelFile file) throws IOException;

    long getLength(RelFile file) throws IOException;

    List<RelFile> listFiles(String directory) throws IOException;

    <T> T readObject(RelFile file, Class<T> clazz) throws IOException;

    <T> T readObject(String file, Class<T> clazz) throws IOException;

    String readStringUTF8(String file) throws IOException;

    boolean isFile(String file) throws IOException;

    boolean isDirectory(String file) throws IOException;

    <T> T readObjectUnsafe(String file, Class<T> clazz) throws IOException;

    String dumpTree() throws IOException;

    List<RelFile> listRecursive(RelFile directory) throws IOException;

    List<RelFile> listRecursive(RelFile directory, RelFileFilter filter) throws IOException;

    List<RelFile> listRecursive(String directory, RelFileFilter filter) throws IOException;

    List<RelFile> listRecursive(String directory) throws IOException;

    boolean exists(RelFile file) throws IOException;

    boolean exists(String file) throws IOException;

    List<RelFile> listFiles(RelFile directory) throws IOException;

    List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException;

    List<RelFile> listFiles(String directory, RelFileFilter filter) throws IOException;

    long getLastModified(String file) throws IOException;

    long getLength(String file) throws IOException;

    <T> T readObjectDefault(String file, Class<T> clazz) throws IOException;

    <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException;

    byte[] readBytes(RelFile file) throws IOException;

    byte[] readBytes(String file) throws IOException;

    <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException;

    String readStringUTF8(RelFile file) throws IOException;

    RelFileInputStream readStream(RelFile file) throws IOException;

    RelFileInputStream readStream(String file) throws IOException;

    <T> T readObjectDefaultUnsafe(String file, Class<T> clazz) throws IOException;

    <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException;

    /**
     * SubReadWriteFS passes a null result from this method through to its own callers.
     */
    RelFileAttribute getAttributes(RelFile file) throws IOException;

    byte[] getHash(RelFile relFile) throws IOException;

    byte[] getHash(String file) throws IOException;

    CompressedFileData readCompressedBytesUnsafe(RelFile file) throws IOException;

    /**
     * The view's root is the given directory, and construction throws an IOException if that path
     * is not a directory. The returned object is a SubReadWriteFS, whose write methods cast this
     * instance to ReadWriteFS.
     */
    default ReadOnlyFS directoryView(RelFile directory) throws IOException {
        return new SubReadWriteFS(this, directory);
    }

    default ReadOnlyFS directoryView(String directory) throws IOException {
        // The string is parsed with RelFile.fromPath and then passed to the RelFile overload.
        return directoryView(RelFile.fromPath(directory));
    }

    /**
     * The constructor stores the given array reference without copying it, so data exposes that
     * same array.
     */
    public class CompressedFileData {
        public final byte[] data;
        public final FileContentCompressor compressor;
        /**
         * The length after decompression, kept apart from data.length.
         */
        public final long uncompressedLength;

        public CompressedFileData(byte[] data, FileContentCompressor compressor, long uncompressedLength) {
            this.data = data;
            this.compressor = compressor;
            this.uncompressedLength = uncompressedLength;
        }
    }

}
