/*
 * Implemented by exceptions that can hand back a SmartLogTail.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.SmartLogTail;

public interface ExceptionWithLogTail {
	public SmartLogTail getLogTail();
}
