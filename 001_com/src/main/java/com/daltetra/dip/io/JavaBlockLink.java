/*
 * Frames traffic over one socket as blocks, each a 4-byte big-endian length followed by that many
 * payload bytes. Requests are JSON or plain strings encoded as UTF-8, and responses are read back
 * the same way. A zero-length block has three meanings: the null command, a null JSON response,
 * and the end of a chunked stream. Large data travels as a run of length-prefixed chunks closed by
 * that zero block, sent either from an InputStream or through a returned OutputStream, and read
 * back either into an OutputStream or as an InputStream. setSocket must be called before any
 * request method, and the two int buffers are shared by every call on the link.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.NullInputStream;
import com.google.common.io.ByteStreams;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class JavaBlockLink implements AutoCloseable {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Reused for every length prefix read; its byte order is set in the constructor.
     */
    private ByteBuffer readIntBuffer = ByteBuffer.allocate(4);
    private ByteBuffer writeIntBuffer;
    /**
     * Channel views over the same socket streams: length prefixes move through these, while
     * payload bytes use the streams directly.
     */
    private ReadableByteChannel inputChannel;
    private WritableByteChannel outputChannel;

    public JavaBlockLink() throws IOException {
        // Big-endian puts the high byte first, so a length of 300 goes on the wire as 00 00 01 2C.
        readIntBuffer.order(ByteOrder.BIG_ENDIAN);
        writeIntBuffer = ByteBuffer.allocate(4);
        writeIntBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Passing null clears the streams and channels along with the socket, so hasSocket reports
     * false again; SecretProtectedKernelLink relies on this to drop a rejected connection and wait
     * for another.
     */
    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        if (socket == null) {
            inputStream = null;
            outputStream = null;
            inputChannel = null;
            outputChannel = null;
        } else {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            inputChannel = Channels.newChannel(inputStream);
            outputChannel = Channels.newChannel(outputStream);
        }
    }

    public boolean hasSocket() {
        return socket != null;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The request and null-command senders never flush, so callers must call this before waiting
     * for a reply; sendStream and the close of the async stream flush themselves.
     */
    public void flush() throws IOException {
        outputStream.flush();
    }

    /**
     * Warning: the request is *not* flushed
     */
    public void sendRequest(Object command) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        String commandData = JSON.json(command);
        // The prefix counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10 bytes,
        // so 10 is sent.
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);
        if (logger.isTraceEnabled()) {
            logger.trace("Sent\n" + commandData);
        }
    }

    /** Warning: the request is *not* flushed */
    public void sendStringRequest(String commandData) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);
        if (logger.isTraceEnabled()) {
            logger.trace("Sent\n" + commandData);
        }
    }

    /** Warning: the request is *not* flushed */
    public void sendNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        // A bare zero prefix with no payload; the peer reads it back with receiveNullCommand.
        sendInt(0);
        if (logger.isTraceEnabled()) {
            logger.trace("Sent null command");
        }
    }

    public void receiveNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        // Any length other than zero throws here, and the payload of that block is left unread on
        // the socket.
        int blockLength = receiveInt();
        if (blockLength == 0) {
            if (logger.isTraceEnabled()) {
                logger.trace("Got null command");
            }
        } else {
            throw new IllegalStateException("Got a non-null command");
        }
    }

    public <TResp> TResp receiveResponse(Class<? extends TResp> clazz) throws IOException {
        // Unlike receiveJsonResponse, this applies no null shortcut: a zero-length block still
        // reaches JSON.parse as an empty string.
        return (TResp) JSON.parse(receiveStringResponse(), clazz);
    }

    public String receiveStringResponse(int maxExpectedLength) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        // A negative maximum turns the check off. With a maximum of 16 and a received length of
        // 40, this throws before any payload is read, so those 40 bytes stay on the socket.
        if (maxExpectedLength >= 0 && blockLength > maxExpectedLength) {
            throw new SocketBlockLinkInvalidLengthException(
                    "An unexpected block length has been received: " + blockLength + " > " + maxExpectedLength);
        }
        // receiveBytes rejects a negative length before allocating.
        byte[] blockData = receiveBytes(blockLength);
        String blockString = new String(blockData, StandardCharsets.UTF_8);
        if (logger.isTraceEnabled()) {
            logger.trace("Received\n" + blockString);
        }
        return blockString;
    }

    public String receiveStringResponse() throws IOException {
        return receiveStringResponse(-1);
    }

    public <TResp> TResp receiveJsonResponse(Class<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        // A zero-length block means a null object here, and no payload is read.
        if (blockLength == 0) {
            return null;
        }
        byte[] blockData = receiveBytes(blockLength);
        if (logger.isTraceEnabled()) {
            logger.trace("Received json:\n" + new String(blockData, StandardCharsets.UTF_8));
        }
        return (TResp) JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }

    public <TResp> TResp receiveJsonResponse(TypeToken<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        if (blockLength == 0) {
            return null;
        }
        byte[] blockData = receiveBytes(blockLength);
        // Same as the Class overload, but without the trace of the JSON text.
        return (TResp) JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }

    /**
     * Write the entire contents (until eof) of the stream as a sequence of blocks prefixed with their size, followed by a
     * zero-size block which marks the end of the stream.
     * 
     * @param stream      The stream to send
     * @param maxChunkSize The maximum size for each "block" to send
     */
    public void sendStream(InputStream stream, int maxChunkSize) throws IOException {
        // One buffer is reused, and each non-empty read becomes one block, so block sizes follow
        // whatever stream.read returns, up to maxChunkSize.
        byte[] block = new byte[maxChunkSize];
        for (int read = stream.read(block); read >= 0; read = stream.read(block)) {
            // A zero-length block would end the stream for the reader, so empty reads must not be
            // sent.
            if (read == 0) {
                // Not sure if this can happen, but we ignore these as end-of-stream for the remote reader is marked by an empty block.
                logger.info("Empty read from stream");
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Sending " + read + " bytes");
                }
                sendInt(read);
                sendBytes(block, read);
            }
        }
        // Writes the zero-length terminator and flushes, so unlike the request methods this call
        // leaves nothing buffered.
        sendInt(0);
        flush();
    }

    /**
     * Nothing goes on the wire until the caller writes; closing the returned stream sends the
     * terminator.
     */
    public WrappedSocketBlockLinkOutputStream sendStreamAsync(int maxChunkSize) {
        return new WrappedSocketBlockLinkOutputStream(this, maxChunkSize);
    }

    /**
     * OutputStream adapter that turns each write into length-prefixed blocks on the link and ends
     * the stream with a zero block on close.
     */
    public static class WrappedSocketBlockLinkOutputStream extends OutputStream {

        private final JavaBlockLink link;
        private final int maxChunkSize;
        // The zero/null command can only be sent once, further writes will fail
        private boolean sentClose;
        /**
         * Set once a send fails, so that close does not append a terminator after a broken write.
         */
        private boolean gotErrorOnSend;

        WrappedSocketBlockLinkOutputStream(JavaBlockLink link, int maxChunkSize) {
            this.link = link;
            this.maxChunkSize = maxChunkSize;
            this.sentClose = false;
            this.gotErrorOnSend = false;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Split in chunks.
            for (int p = 0; p < len; p += maxChunkSize) {
                int s = p;
                int e = Math.min(len, p + maxChunkSize);
                int l = e - s;
                try {
                    link.sendInt(l);
                    // The argument order is (array, length, offset).
                    link.sendBytes(b, l, off + s);
                } catch (IOException ex) {
                    gotErrorOnSend = true;
                    throw ex;
                }
            }
        }

        @Override
        public void flush() throws IOException {
            link.flush();
        }

        @Override
        public void close() throws IOException {
            // close is idempotent: the terminator goes out at most once, and never after a send
            // error.
            if (!sentClose && !gotErrorOnSend) {
                sentClose = true;
                link.sendInt(0);
                link.flush();
            }
        }
    }

    /**
     * Feeds SequenceInputStream one bounded stream per block, reading each length prefix only when
     * the previous block has been used up.
     */
    private class ReceiverInputStreamEnumerator implements Enumeration<InputStream> {

        private boolean done = false;

        @Override
        public boolean hasMoreElements() {
            return !done;
        }

        @Override
        public InputStream nextElement() {
            final int blockSize;
            try {
                blockSize = receiveInt();
            } catch (IOException e) {
                // Enumeration cannot throw checked exceptions, so the IOException is wrapped here
                // and the read overrides in receiveStream unwrap it.
                throw new WrappedIOException(e);
            }
            // The terminator block marks the enumeration finished and yields an empty stream,
            // which lets SequenceInputStream reach end of stream.
            if (blockSize == 0) {
                done = true;
                return new NullInputStream();
            }
            // The shield stops SequenceInputStream from closing the socket stream when it moves
            // past an element. The limit stops each element at its block boundary, so the next
            // prefix is left for the next call.
            CloseShieldInputStream notClosingInputStream = new CloseShieldInputStream(inputStream);
            return ByteStreams.limit(notClosingInputStream, blockSize);
        }
    }

    private static class WrappedIOException extends RuntimeException {

        public WrappedIOException(IOException cause) {
            super(cause);
        }

        public IOException unwrap() {
            return (IOException) getCause();
        }
    }

    /**
     * This input stream fetches the blocks from the other end of the socket link until a zero-length block is received.
     */
    public InputStream receiveStream() {
        // Each read override turns the wrapped runtime exception back into the IOException thrown
        // by receiveInt.
        return new SequenceInputStream(new ReceiverInputStreamEnumerator()) {

            @Override
            public int read() throws IOException {
                try {
                    return super.read();
                } catch (WrappedIOException e) {
                    throw e.unwrap();
                }
            }

            @Override
            public int read(byte[] b) throws IOException {
                try {
                    return super.read(b);
                } catch (WrappedIOException e) {
                    throw e.unwrap();
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return super.read(b, off, len);
                } catch (WrappedIOException e) {
                    throw e.unwrap();
                }
            }

            // Close first drains the remaining blocks and the terminator, so the link sits at the
            // start of the next message; otherwise leftover blocks would be read as the next
            // response.
            @Override
            public void close() throws IOException {
                // fully exhaust
                ByteStreams.exhaust(this);
                super.close();
            }
        };
    }

    /** This receiver is always consuming all the data up to the end of the stream */
    public void receiveStream(OutputStream stream, int maxChunkSize) throws IOException {
        int blockLength;
        do {
            blockLength = receiveInt();
            if (logger.isTraceEnabled()) {
                logger.trace("Received " + blockLength + " bytes");
            }
            int chunkLength = Math.min(blockLength, maxChunkSize);
            byte[] blockData = new byte[chunkLength];
            int read = 0;
            while (read < blockLength) {
                int chunkRead = 0;
                try {
                    chunkRead = inputStream.read(blockData, 0, Math.min(chunkLength, blockLength - read));
                } catch (IOException e) {
                    // Separate exception types let callers tell a socket read failure apart from a
                    // failure of the destination stream.
                    throw new ReceiveFromSocketIOException("Failed to read from socket block link", e);
                }
                if (chunkRead < 0) {
                    throw new EOFException("Unexpected end of stream while reading block (" + read + " read)");
                }
                try {
                    stream.write(blockData, 0, chunkRead);
                    read += chunkRead;
                } catch (IOException e) {
                    // Don't retry
                    throw new ReceiveToStreamIOException("Failed to write", e);
                }
            }
        } while (blockLength > 0); // Blocks with length 0 signal end of stream
    }

    public static class ReceiveFromSocketIOException extends IOException {

        private static final long serialVersionUID = 1L;

        public ReceiveFromSocketIOException(String message, IOException e) {
            super(message, e);
        }

    }

    public static class ReceiveToStreamIOException extends IOException {

        private static final long serialVersionUID = 1L;

        public ReceiveToStreamIOException(String message, IOException e) {
            super(message, e);
        }

    }

    /**
     * Only the socket is closed; the fields are kept, so hasSocket still returns true afterwards.
     */
    @Override
    public void close() throws IOException {
        if (socket != null) {
            try {
                socket.close();
                logger.info("Closed socket");
            } catch (IOException e) {
                logger.warn("Failed to close socket", e);
                throw e;
            }
        }
    }

    ///////////////////////
    // PRIVATE METHODS   //
    ///////////////////////

    private void sendInt(int x) throws IOException {
        // write(...) family of methods are always blocking on blocking-mode channels
        writeIntBuffer.clear();        
        writeIntBuffer.putInt(x);      
        writeIntBuffer.flip();            
        while(writeIntBuffer.hasRemaining()) outputChannel.write(writeIntBuffer);
    }

    private void sendBytes(byte[] x) throws IOException {
        sendBytes(x, x.length);
    }

    /** Send only the first "length" bytes of "x". */
    private void sendBytes(byte[] x, int length) throws IOException {
        outputStream.write(x, 0, length);
    }

    /** Send the subarray starting at "offset" of "length" bytes from "x". */
    private void sendBytes(byte[] x, int length, int offset) throws IOException {
        outputStream.write(x, offset, length);
    }

    /**
     * Throws EOFException if the stream ends before all 4 prefix bytes arrive.
     */
    private int receiveInt() throws IOException {
        // read(...) may return fewer bytes than requested, so loop until the int is complete
        readIntBuffer.clear();
        while(readIntBuffer.hasRemaining()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Read an int");
            }
            int read = inputChannel.read(readIntBuffer);
            if(read < 0) throw new EOFException();
        }
        readIntBuffer.flip();
        return readIntBuffer.getInt();
    }

    private byte[] receiveBytes(int length) throws IOException {
        if (length < 0) {
            throw new SocketBlockLinkInvalidLengthException("Wire protocol received a block length of " + length);
        }
        byte[] x = new byte[length];
        // Fills the whole array or fails with EOFException, so a short block never comes back
        // silently.
        IOUtils.readFully(inputStream, x);
        return x;
    }

    /**
     * Builds an interaction bound to this link, for subclasses that compose a request and an
     * expected response.
     */
    protected <TResp> SocketBlockLinkInteraction<TResp> newInteraction() {
        return new SocketBlockLinkInteraction<TResp>(this);
    }

    private static Logger logger = Logger.getLogger("dku.block.link");
}
