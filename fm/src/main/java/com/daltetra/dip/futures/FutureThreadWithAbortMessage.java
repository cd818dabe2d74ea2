/*
 * A single-method contract for aborting with a readable reason.
 */
package com.daltetra.dip.futures;

/**
 * A future that records why it was aborted.
 */
public interface FutureThreadWithAbortMessage {
    void abort(String message);
}
