/*
 * IOException raised while building a sample; it adds no fields, only a message and optional
 * cause.
 */
package com.daltetra.dip.exceptions;

import java.io.IOException;

public class SampleBuildException extends IOException {
    private static final long serialVersionUID = 1L;

    public SampleBuildException(String msg) {
        super(msg);
    }
    
    public SampleBuildException(String msg, Throwable e) {
        super(msg, e);
    }
}
