/*
 * Serializable API error payload, built empty, from an error type and message, or from a Throwable
 * with or without its stack trace. The nested exceptions carry a SerializedError inside an
 * IOException.
 */
package com.daltetra.common.server;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.jcleanstack.StackUnicizer;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;

@UIModel
public class APIError extends SerializedError {

	public APIError() {
		super();
	}

	public APIError(String type, String message) {
		super();
		// The message is also used as the detailed message, so exceptions built from this error
		// show the same text.
		this.errorType = type; this.message = message; this.detailedMessage = message;
	}

	public APIError(Throwable t, boolean storeStack) {
		super(t, storeStack);
	}

    public void unicizeStack() {
        StackUnicizer.unicizeStackTrace(stackTrace);
    }

    /**
     * Copies code, title and fixability from the message code and returns this for chaining.
     */
    @Override
    public APIError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    public static class SerializedErrorException extends IOException {
        private static final long serialVersionUID = 1L;
        public SerializedError error;

        public SerializedErrorException(SerializedError error) {
            // Uses detailedMessage when it is set, otherwise message.
            super(error.detailedMessage != null ? error.detailedMessage : error.message);
            this.error = error;
        }
    }

    public static class APIErrorException extends SerializedErrorException {
        private static final long serialVersionUID = 1L;

        public APIErrorException(APIError error) {
            super(error);
        }
    }

}
