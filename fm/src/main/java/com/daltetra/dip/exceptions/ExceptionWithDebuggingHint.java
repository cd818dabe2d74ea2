/*
 * Lets an exception tell the user which log, job or backend, to inspect.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.j2ts.annotations.UIModel;

public interface ExceptionWithDebuggingHint {
    @UIModel
    public enum DebuggingHint {
        CHECK_JOB_LOG,
        CHECK_BACKEND_LOG
    }
    
    public DebuggingHint getDebuggingHint();
}
