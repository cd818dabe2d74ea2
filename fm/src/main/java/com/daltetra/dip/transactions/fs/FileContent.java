/*
 * Holds one file's contents in up to three forms at once: a JSON-serializable object, compressed
 * bytes, or a supplier of an uncompressed stream. It converts between these forms lazily, only
 * when a read asks for one. Most reads go through getAsCompressedBytes, which turns whichever form
 * exists into compressed bytes, records the uncompressed length, and drops the stream supplier so
 * later reads are served from memory. Several readers also cache compressed bytes for
 * object-backed content as a side effect. Most accessors are synchronized on the instance because
 * they mutate these shared caches.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.utils.CrudeJSONifiableObjectSizeEstimator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.CountingInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Exposes the contents of a file.
 * It uses lazy-loading so as to not load the contents of a file if not needed.
 * It can at the same time contain the data as a stream, a JSONifiable object, or compressed bytes.
 */
public final class FileContent {

	/**
	 * Size in bytes (1024 * 1024 = 1,048,576). Above it, getAsNewStream hands out stream-backed
	 * content directly instead of buffering it, and the factory's writer spills to disk.
	 */
	public static final long SMALL_FILE_THRESHOLD_IN_BYTES = 1024 * 1024;

	@VisibleForTesting
	Object object;

	@VisibleForTesting
	byte[] compressedBytes;
	@VisibleForTesting
	StreamSupplier uncompressedStreamSupplier;

	/**
	 * -1 means not yet known; getUncompressedLength fills it in by materializing the compressed
	 * bytes.
	 */
	long uncompressedLength = -1;

	/**
	 * Codec for compressedBytes; every conversion to or from compressedBytes goes through it, so
	 * the bytes and this codec must match.
	 */
	FileContentCompressor compressor;
	/**
	 * SHA-1 of the uncompressed content, computed once by getHash and then reused.
	 */
	private byte[] hash;

	FileContent() {}

	/**
	 * Creates content with a declared length but no data, so hasContent() returns false and the
	 * read methods throw.
	 */
	public static FileContent emptyWithLength(long length) {
		FileContent fc = new FileContent();
		fc.uncompressedLength = length;
		fc.compressor = FileContentCompressor.NOOP_COMPRESSOR;
		return fc;
	}

	public ReadOnlyFS.CompressedFileData getCompressedFileData() throws IOException {
		// Materializes the compressed bytes first, which also makes the length passed alongside
		// known.
		return new ReadOnlyFS.CompressedFileData(getAsCompressedBytes(), compressor, getUncompressedLength());
	}

	public synchronized long getUncompressedLength() {
		// An unknown length is derived as a side effect of compressing the content, which counts
		// the uncompressed bytes; the IOException is rethrown unchecked.
		if (uncompressedLength == -1) {
			try {
				getAsCompressedBytes();
			} catch (IOException e) {
				throw new RuntimeException("Could not compute length", e);
			}
		}
		assert (uncompressedLength >= 0);
		return uncompressedLength;
	}

	public synchronized long getInMemoryLength() {
		// Counts nothing while the content may live only behind the stream supplier; otherwise
		// reports the uncompressed length, even when the held form is compressed.
		if (! isPossiblyNotStoredInMemory()) {
			return getUncompressedLength();
		} else {
			return 0;
		}
	}

	public synchronized byte[] getHash() throws IOException {
		if (hash != null) {
			return hash;
		}
		// Hashes the uncompressed content; the cached result is never cleared.
		MessageDigest digest = DigestUtils.getSha1Digest();
		try (InputStream stream = getAsNewStream()) {
			DigestUtils.updateDigest(digest, stream);
			hash = digest.digest();
		}
		return hash;
	}

	/**
	 * Always parses a fresh instance, so a caller can modify it without touching the cached
	 * object.
	 */
	public synchronized <T> T getAsNewObject(Class<T> objClazz) throws IOException {
		FileContentCompressor compressor = this.compressor;
		if (compressedBytes != null) {
			try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(compressedBytes))) {
				return JSON.parse(uncompressedStream, objClazz);
			}
		} else if (uncompressedStreamSupplier != null) {
			// Materializes and caches the supplier's data as compressed bytes, then parses from
			// them.
			try (ByteArrayInputStream bais = new ByteArrayInputStream(getAsCompressedBytes());
					InputStream uncompressedBais = compressor.uncompressStream(bais)) {
				return JSON.parse(uncompressedBais, objClazz);
			}
		} else if (object != null) {
			// Serializes the object to pretty JSON and caches its compressed form and length. It
			// then parses the uncompressed JSON into a new instance of the requested class.
			byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
			this.compressedBytes = compressor.compressBytes(uncompressedBytes);
			this.uncompressedLength = uncompressedBytes.length;
			return JSON.parse(uncompressedBytes, objClazz);
		} else {
			throw new RuntimeException("Unreachable");
		}
	}

	public synchronized <T> T getAsObject(Class<T> objClazz) throws IOException {
		FileContentCompressor compressor = this.compressor;
		// Returns the cached instance itself when it already has the requested class, so changes a
		// caller makes are visible to later callers.
		if (objClazz.isInstance(object)) {
			return (T) object;
		} else if (compressedBytes != null) {
			try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(compressedBytes))) {
				// The parsed object replaces any cached object, so later calls with this class
				// take the first branch.
				this.object = JSON.parse(uncompressedStream, objClazz);
				return (T) object;
			}
		} else if (uncompressedStreamSupplier != null) {
			try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(getAsCompressedBytes()))) {
				this.object = JSON.parse(uncompressedStream, objClazz);
				return (T) object;
			}
		} else if (object != null && ! objClazz.isInstance(object)) {
			// Converts the cached object to another class by a JSON round-trip, without caching
			// the result.
			return JSON.parse(JSON.prettyToBytesAsFile(object), objClazz);
		} else {
			throw new RuntimeException("Unreachable");
		}
	}

	public synchronized String getAsString() throws IOException {
		// Materializes the compressed bytes, then decodes the uncompressed content as UTF-8.
		byte[] compressedBytes = getAsCompressedBytes();
		try (ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
			InputStream uncompressedBais = compressor.uncompressStream(bais)) {
			return IOUtils.toString(uncompressedBais, StandardCharsets.UTF_8);
		}
	}

	public synchronized InputStream getAsNewStream() throws IOException {
		if (compressedBytes != null) {
			return compressor.uncompressStream(new ByteArrayInputStream(compressedBytes));
		} else if (uncompressedStreamSupplier != null) {
			// Large stream-backed content is returned straight from the supplier, uncompressed and
			// uncached, so the supplier stays in place and is reopened on each call.
			if (uncompressedLength > SMALL_FILE_THRESHOLD_IN_BYTES) {
				// Warning, if we do this, we need to verify that the stream is always closed.
				// we return an uncompressed stream as well
				return uncompressedStreamSupplier.openStream();
			} else {
				// Small stream-backed content is materialized into compressed bytes first, so
				// later reads come from memory.
				return compressor.uncompressStream(new ByteArrayInputStream(getAsCompressedBytes()));
			}
		} else if (object != null) {
			byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
			this.compressedBytes = compressor.compressBytes(uncompressedBytes);
			this.uncompressedLength = uncompressedBytes.length;
			// Returns the freshly serialized bytes and keeps their compressed copy for later
			// calls.
			return new ByteArrayInputStream(uncompressedBytes);
		} else {
			throw new RuntimeException("Unreachable");
		}
	}

	/**
	 * True only while the content is still behind the stream supplier; it becomes false once
	 * getAsCompressedBytes has materialized it.
	 */
	public boolean isPossiblyNotStoredInMemory() {
		return uncompressedStreamSupplier != null;
	}

	public synchronized byte[] getAsCompressedBytes() throws IOException {
		if (compressedBytes != null) {
			return compressedBytes;
		} else if (uncompressedStreamSupplier != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Counts bytes as they are read from the supplier, so the recorded uncompressed length
			// is the real count and overwrites any length declared at creation.
			try (InputStream is = uncompressedStreamSupplier.openStream();
					CountingInputStream cis = new CountingInputStream(is);
					OutputStream os = compressor.compressStream(baos)) {
				IOUtils.copyLarge(cis, os);
				this.uncompressedLength = cis.getCount();
			}

			// The try block closed the compressing stream before the buffer is read, so the
			// compressed output is complete; the supplier is then dropped and never opened again.
			compressedBytes = baos.toByteArray();
			uncompressedStreamSupplier = null;
			return compressedBytes;
		} else if (object != null) {
			// Serializes the object and keeps both the object and its compressed bytes.
			byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
			uncompressedLength = uncompressedBytes.length;
			compressedBytes = compressor.compressBytes(uncompressedBytes);
			return compressedBytes;
		} else {
			throw new RuntimeException("Unreachable");
		}
	}

	public byte[] getAsNewBytes() throws IOException {
		// The recorded uncompressed length sizes the output buffer; getAsCompressedBytes sets it
		// for stream- and object-backed content.
		byte[] bytes = getAsCompressedBytes();
		return compressor.uncompressBytes(bytes, uncompressedLength);
	}

	public synchronized boolean hasContent() {
		// A declared length alone does not count as content.
		return object != null || compressedBytes != null || uncompressedStreamSupplier != null;
	}

	public synchronized String inspectionData() {
		// objBytesJSON is twice the character count of the pretty JSON, and detailedObject is the
		// estimator's figure; both are 0 without an object.
		return String.format(
				"hasStream=%s hasObject=%s hasCompressedBytes=%s objBytesJSON=%d compressedBytesBytes=%d uncompressedLength=%s compressor=%s detailedObject=[%s] hash=%s",
				uncompressedStreamSupplier != null ? "true" : "false",
				object != null,
				compressedBytes != null,
				object == null ? 0 : JSON.prettyAsFile(object).length() * 2,
				compressedBytes == null ? 0 : compressedBytes.length,
				uncompressedLength,
				compressor.name(),
				object == null ? 0 : CrudeJSONifiableObjectSizeEstimator.estimateObjectSize(object),
				hash == null ? "null" : Hex.encodeHexString(hash)
				);
	}

	public synchronized String fullDumpObject() {
		// Only the cached object is dumped; content held solely as bytes or behind a stream shows
		// as null.
		return object == null ? "null" : CrudeJSONifiableObjectSizeEstimator.dumpObjectStructure(object);
	}

}
