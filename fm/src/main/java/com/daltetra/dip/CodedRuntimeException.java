/*
 * A runtime exception that carries a message code, for callers that read it through
 * ICodedException.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.ErrorContext;

public class CodedRuntimeException extends RuntimeException implements ICodedException {
    private static final long serialVersionUID = 1L;

    private final InfoMessage.MessageCode code;

    public CodedRuntimeException(InfoMessage.MessageCode code, String msg) {
        // The message is fixed here. ErrorContext.format() comes first and msg follows it, so the
        // context present at construction time is part of the text.
        super(ErrorContext.format() + msg);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
