/*
 * A checked exception with no message of its own. logTail is null until the thrower sets it.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.utils.SmartLogTail;

/**
 * A failure in a user-code kernel; its log tail is sent back with the error.
 */
public class CustomPythonKernelException extends Exception {
    private static final long serialVersionUID = 1L;

    public SmartLogTail logTail;
}
