/*
 * Defines a codec as a pair of stream wrappers plus a name, and builds whole-array compression and
 * decompression on top of them. Two instances are provided: a deflate codec set to its fastest
 * level, and a pass-through codec that returns the given streams unchanged.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A class encapsulating compression methods.
 */
public abstract class FileContentCompressor {
	/**
	 * Wraps a stream of compressed data so that reads yield uncompressed bytes; it must reverse
	 * compressStream.
	 */
	public abstract InputStream uncompressStream(InputStream is) throws IOException;
	public abstract OutputStream compressStream(OutputStream os) throws IOException;
	public abstract String name();
	
	public byte[] compressBytes(byte[] bytes) {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// The compressing stream is closed in its own block before the buffer is read, so a
			// deflater writes its final block; IOExceptions become unchecked.
			try (OutputStream os = compressStream(baos)) {
				IOUtils.copy(bais, os);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Failed to compress data", e);
		}
	}

	public byte[] uncompressBytes(byte[] bytes, long expectedLength) throws IOException {
		// The length pre-sizes an int-indexed byte array buffer, so anything above
		// Integer.MAX_VALUE is rejected up front.
		if (expectedLength > Integer.MAX_VALUE) {
			throw new RuntimeException("File is too large to be decompressed into a byte[]: " + expectedLength);
		}
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ByteArrayOutputStream os = new ByteArrayOutputStream((int) expectedLength);
				InputStream uncompressedStream = uncompressStream(bais)) {
			IOUtils.copy(uncompressedStream, os);
			return os.toByteArray();
		}
	}

	public static final FileContentCompressor DEFLATE_COMPRESSOR = new FileContentCompressor() {

		public InputStream uncompressStream(InputStream is) {
			return new InflaterInputStream(is);
		}

		public OutputStream compressStream(OutputStream os) {
			// fastest compression level
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			return new DeflaterOutputStream(os, deflater);
		}

		public String name() {
			return "deflate";
		}
	};

	public static final FileContentCompressor NOOP_COMPRESSOR = new FileContentCompressor() {

		// Streams pass through untouched, so compressed and uncompressed bytes are identical.
		public InputStream uncompressStream(InputStream is) {
			return is;
		}

		public OutputStream compressStream(OutputStream os) {
			return os;
		}

		public String name() {
			return "noop";
		}
	};
}
