/*
 * Base for kernel links that accept one incoming socket connection and check that the peer first
 * sends a known secret. waitForProcess loops, accepting a connection and reading the first block
 * with its length capped at the secret's byte size. An oversized first block drops that connection
 * and tries again, while a wrong secret aborts. After the handshake, acknowledgeLastCall asks the
 * kernel for a status reply and turns a null or not-ok answer into an exception.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class SecretProtectedKernelLink extends SocketBlockLink {
    private final String secret;

    public SecretProtectedKernelLink(String secret, PortRangeParams portRangeParams) throws IOException {
        super(portRangeParams);
        this.secret = secret;
    }

    public SecretProtectedKernelLink(String secret) throws IOException {
        super(new PortRangeParams());
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    public void waitForProcess(int timeout) throws IOException {
        // The cap on the first block is the secret's UTF-8 byte length, not its character count.
        final int secretBytesLength = secret.getBytes(StandardCharsets.UTF_8).length;
        int nbAttempts = 0;
        long startedWaiting = System.currentTimeMillis();
        // The elapsed time is checked only between attempts, and each attempt hands the full
        // timeout to waitForConnection, so one attempt can run past the overall limit.
        while (!getBlockLink().hasSocket() && System.currentTimeMillis() - startedWaiting < timeout) {
            nbAttempts++;
            waitForConnection(timeout);
            try {
                String responseSecret = receiveStringResponse(secretBytesLength);
                // A wrong secret throws SecurityException, which this loop does not catch, so the
                // wait ends at once instead of retrying.
                if (secret.equals(responseSecret)) {
                    logger.info("Connected to kernel");
                } else {
                    throw new SecurityException("Kernel didn't reply with the secret.\n" + "Got :\n" + responseSecret);
                }
            } catch (SocketBlockLinkInvalidLengthException e) { // If the block length is invalid, we probably have the wrong server process
                // The first two failed attempts log the stack trace and the lsof output for the
                // port; later attempts log a single line to keep the log short.
                if(nbAttempts < 3) {
                    logger.warn("Invalid initial block, socket probably hijacked by another process", e);
                    try {
                        DKUtils.execAndLog(new String[] { "lsof", "-i", ":" + getPort() }, DKUtils.getEnvironment());
                    } catch (Exception e2) {
                        logger.warn("Failed to inspect", e2);
                    }
                } else {
                    logger.warn("Invalid initial block, socket probably hijacked by another process");
                }
                try {
                    getBlockLink().getSocket().close();
                } catch (Exception e2) {
                    if(nbAttempts < 3) {
                        logger.warn("Failed to close unwanted connection", e2);
                    } else {
                        logger.warn("Failed to close unwanted connection");
                    }
                }
                // Clears the link so hasSocket is false and the loop waits for a fresh connection.
                getBlockLink().setSocket(null);
            }
        }
        if (!getBlockLink().hasSocket()) {
            throw new SecurityException("Unable to establish socket connection after " + timeout + "ms and " + nbAttempts + " attempts");
        }
    }

    /**
     * Wait at most 60 seconds
     */
    public void waitForProcess() throws IOException {
        // 60000 ms.
        waitForProcess(60000);
    }

    /**
     * Request body for acknowledgeLastCall; it is sent only when the task text is not blank.
     */
    public static class AcknowledgeRequest {
        public final String task;
        public AcknowledgeRequest(String task) {
            this.task = task;
        }
    }
    public static class AcknowledgeResponse {
        public boolean ok;
        public long count;
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
        public String reason;
    }

    /**
     * Sends an optional task and waits for an AcknowledgeResponse. A null reply or ok=false
     * becomes an exception. Any SocketBlockLinkException caught here gets the kernel's log tail
     * attached and is passed through kernel.maybeRethrowAsProcessDied, whose result is thrown.
     */
    public AcknowledgeResponse acknowledgeLastCall(DSSKernelBase kernel, String task, String errorMessage) throws IOException {
        try {
            SocketBlockLinkInteraction<AcknowledgeResponse> interaction = newInteraction();
            interaction.withExceptionIfNullMessage(errorMessage);
            if (StringUtils.isNotBlank(task)) {
                interaction.withRequest(new AcknowledgeRequest(task));
            }
            interaction.expectsObject(AcknowledgeResponse.class);
            AcknowledgeResponse resp = interaction.executeAsync().get();
            logger.info("Got acknowledgment : " + (resp == null ? "null" : JSON.pretty(resp)));
            if (resp == null) {
                throw new SocketBlockLinkIOException("Failed to get ack", null);
            }
            if (!resp.ok) {
                // The kernel-supplied error from the reply is carried into the exception alongside
                // the caller's message.
                throw new SocketBlockLinkKernelException(errorMessage, resp.error);
            }
            return resp;
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        }
    }

    private static Logger logger = Logger.getLogger("dku.link.secret_protected");
}
