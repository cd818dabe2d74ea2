/*
 * Unchecked exception that only wraps a cause, needing no throws clauses.
 */
package com.daltetra.fm.cloud;

public class TerminationProtectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TerminationProtectionException(Throwable e) {
        super(e);
    }
}
