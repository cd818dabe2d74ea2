/*
 * Implemented by exceptions that can return a WarningsContext.SerializedThrowable.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.warnings.WarningsContext;

public interface ExceptionWithSerializedThrowable {
    public WarningsContext.SerializedThrowable getSerializedThrowable();
}
