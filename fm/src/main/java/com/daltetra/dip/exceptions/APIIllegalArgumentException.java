/*
 * An IllegalArgumentException that also exposes a message code through ICodedException.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/** Invalid input of a public API call, with its code (HTTP 400). */
public class APIIllegalArgumentException extends IllegalArgumentException implements ICodedException {
    private static final long serialVersionUID = 1L;

    /**
     * Set at construction and returned unchanged by getCode, so callers can read the code without
     * parsing the message.
     */
    private final InfoMessage.MessageCode code;

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
