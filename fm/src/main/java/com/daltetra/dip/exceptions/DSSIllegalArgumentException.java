/*
 * An IllegalArgumentException subtype that carries only a message and no code.
 */
package com.daltetra.dip.exceptions;

public class DSSIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public DSSIllegalArgumentException(String message) {
        super(message);
    }
}
