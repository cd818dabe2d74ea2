package com.daltetra.dip.exceptions;

import java.util.List;

/**
 * An Exception that can be aware of foreign stack trace, i.e. stack trace of the code that has raised the exception. This can be useful to report issues of a different nature that exceptional behavior.
 */
public interface ExceptionWithForeignStackTrace {
    /**
     * Retrieves the stack trace of the code that has failed. Must be non-null and not empty
     */
    public List<StackTraceElt> getForeignStackTrace();
}
