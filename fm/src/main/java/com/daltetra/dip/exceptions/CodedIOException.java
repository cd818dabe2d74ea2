/*
 * IOException variant of a coded exception: the code is fixed at construction and the text is
 * prefixed with ErrorContext.format() as evaluated when the exception is built.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

public class CodedIOException extends IOException implements ICodedException {

    private static final long serialVersionUID = 1L;    
    /**
     * Final, so unlike the withCode-style exceptions the code cannot change afterwards.
     */
    final private InfoMessage.MessageCode code;
    
    public CodedIOException(InfoMessage.MessageCode code, String msg) {
        super(ErrorContext.format() + msg);
        this.code = code;
    }

    public CodedIOException(InfoMessage.MessageCode code, String msg, Throwable e) {
        super(ErrorContext.format() + msg, e);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
    
}
