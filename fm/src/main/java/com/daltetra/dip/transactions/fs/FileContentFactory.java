/*
 * Builds FileContent instances from objects, strings, byte arrays or stream suppliers, and gives
 * each one this factory's compressor. fromOutputStream returns a writer that compresses what it
 * receives into memory. Once more than SMALL_FILE_THRESHOLD_IN_BYTES uncompressed bytes have been
 * written and a storage-directory supplier was given, the writer moves the data to a temp file.
 * Closing the writer hands the resulting FileContent to the consumer. Temp files live in the
 * directory obtained from the supplier, which close() closes.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ByteArrayOutputStream;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The role of this class is to create FileContent. Creation may allocate on disk if necessary.
 */
public class FileContentFactory implements AutoCloseable {

    /**
     * Directory last obtained by nextTempFile; null until a writer first spills to disk.
     */
    @Nullable
    private AutoDelete storageDirectory;
    /**
     * Null disables spilling to disk.
     */
    private final Supplier<AutoDelete> storageDirectorySupplier;
    private final FileContentCompressor compressor;

    /**
     * Shared factory with no storage directory and no compression, so its writers always stay in
     * memory.
     */
    public final static FileContentFactory DEFAULT = new FileContentFactory(null, FileContentCompressor.NOOP_COMPRESSOR);

    /**
     * The returned stream delivers nothing until it is closed; the consumer receives the content
     * during that close.
     */
    public OutputStream fromOutputStream(FileContentConsumer consumer) throws IOException {
	return new WritableFileData(consumer);
    }

    public <T> FileContent fromObject(T obj) {
	FileContent fc = new FileContent();
	// Keeps a reference to the object without serializing it; conversion happens on the first
	// read.
	fc.object = Preconditions.checkNotNull(obj);
	fc.compressedBytes = null;
	fc.compressor = compressor;
	return fc;
    }

    public FileContent fromUncompressedStreamSupplier(StreamSupplier streamSupplier, long length) {
	// Since we do not pre-compress, we better know the length
	Preconditions.checkArgument(length >= 0, "A valid length must be provided");
	FileContent fc = new FileContent();
	fc.object = null;
	fc.compressedBytes = null;
	fc.uncompressedLength = length;
	fc.uncompressedStreamSupplier = Preconditions.checkNotNull(streamSupplier);
	fc.compressor = compressor;
	return fc;
    }

    public FileContent fromString(String string) {
	FileContent fc = new FileContent();
	fc.object = null;
	byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
	// Compresses eagerly; the length is the UTF-8 byte count, e.g. 2 for "é".
	fc.compressedBytes = compressor.compressBytes(string.getBytes(StandardCharsets.UTF_8));
	fc.uncompressedLength = bytes.length;
	fc.compressor = compressor;
	return fc;
    }

    public FileContent fromUncompressedBytes(byte[] bytes) {
	// Compresses with this factory's codec and records the original array length.
	return fromCompressedBytes(compressor.compressBytes(bytes), bytes.length, compressor);
    }

    public FileContent fromCompressedBytes(byte[] compressedBytes, long uncompressedLength,
	    FileContentCompressor usedCompressor) {
	FileContent fc = new FileContent();
	fc.object = null;
	fc.compressedBytes = Preconditions.checkNotNull(compressedBytes);
	fc.uncompressedLength = uncompressedLength;
	fc.compressor = usedCompressor;
	return fc;
    }

    public FileContentFactory(@Nullable Supplier<AutoDelete> storageDirectorySupplier,
	    FileContentCompressor compressor) {
	this.storageDirectorySupplier = storageDirectorySupplier;
	this.compressor = compressor;
    }

    @Override
    public synchronized void close() {
	if (storageDirectory != null) {
	    storageDirectory.close();
	}
    }

    private synchronized File nextTempFile() {
	// Asks the supplier for a directory on each call and remembers the latest one so close() can
	// close it; the file name appends a generated suffix.
	storageDirectory = storageDirectorySupplier.get();
	storageDirectory.mkdirs();
	return new File(storageDirectory, "data_" + SecretKeyGenerator.generateSmall());
    }

    /**
     * Counts uncompressed bytes at the outer layer and passes them through the compressor. The
     * compressed output lands in memoryStream or, after a spill, in diskStream; exactly one of the
     * two is non-null while the writer is open.
     */
    private class WritableFileData extends OutputStream {
	private final FileContentConsumer consumer;

	private final OutputStream compressedOutputStream;

	private OutputStream diskStream;
	private ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();

	private File tempFile;

	private long uncompressedLength;
	private final byte[] oneByte = new byte[1];

	private WritableFileData(FileContentConsumer consumer) throws IOException {
	    this.consumer = consumer;
	    this.compressedOutputStream = compressor.compressStream(new OutputStream() {

		public void write(int b) throws IOException {
		    oneByte[0] = (byte) b;
		    write(oneByte);
		}

		public void write(byte[] b) throws IOException {
		    write(b, 0, b.length);
		}

		// Routes compressed bytes to whichever buffer is active; after close both are null and
		// writes fail.
		public void write(byte[] b, int off, int len) throws IOException {
		    if (memoryStream != null) {
			memoryStream.write(b, off, len);
		    } else if (diskStream != null) {
			diskStream.write(b, off, len);
		    } else {
			throw new IOException("Broken stream");
		    }
		}

		public void close() throws IOException {
		    // In-memory output becomes a compressed-bytes FileContent carrying the counted
		    // uncompressed length.
		    if (memoryStream != null) {
			byte[] data = memoryStream.toByteArray();
			memoryStream = null;
			consumer.consume(fromCompressedBytes(data, uncompressedLength, compressor));
		    } else if (diskStream != null && storageDirectorySupplier != null) {
			// Closes the temp file before publishing it. The resulting content reopens and
			// uncompresses the file on every read, so the file must remain until the content has
			// been materialized.
			OutputStream copiedDiskStream = diskStream;
			diskStream = null;
			copiedDiskStream.close();
			consumer.consume(
				fromUncompressedStreamSupplier(
					() -> compressor.uncompressStream(Files.newInputStream(tempFile.toPath())),
					uncompressedLength));
		    }
		}
	    });
	}

	private void switchToDiskIfLarge() throws IOException {
	    // if we don't have storageDirectorySupplier, don't ever switch to disk, we won't be able to read it again.
	    if (storageDirectorySupplier != null) {
		// Spills once, on the first write that pushes the counted uncompressed length past the
		// threshold, before that write reaches the compressor. For example, after 1,048,576 bytes
		// a further 1-byte write makes the count 1,048,577 and triggers the spill. The compressed
		// bytes buffered so far are copied into the new temp file.
		if (memoryStream != null && diskStream == null && uncompressedLength > FileContent.SMALL_FILE_THRESHOLD_IN_BYTES) {
		    tempFile = nextTempFile();
		    byte[] data = memoryStream.toByteArray();
		    memoryStream = null;
		    diskStream = Files.newOutputStream(tempFile.toPath());
		    tempFile.deleteOnExit();
		    IOUtils.write(data, diskStream);
		}
	    }
	}

	@Override
	public void write(int b) throws IOException {
	    // The length is counted before the spill check, so the check already includes this write.
	    uncompressedLength++;
	    switchToDiskIfLarge();
	    compressedOutputStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
	    uncompressedLength += b.length;
	    switchToDiskIfLarge();
	    compressedOutputStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
	    uncompressedLength += len;
	    switchToDiskIfLarge();
	    compressedOutputStream.write(b, off, len);
	}

	public void close() throws IOException {
	    // Closing the compressor closes the inner sink, whose close() hands the result to the
	    // consumer.
	    compressedOutputStream.close();
	}
    }

    /**
     * Receives the finished FileContent when a writer from fromOutputStream is closed.
     */
    public static interface FileContentConsumer {
	void consume(FileContent td) throws IOException;
    }
}
