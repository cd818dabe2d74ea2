/*
 * Declares two operations: one returns a Closeable for a job id, the other returns a label string.
 */
package com.daltetra.dip.futures;

import java.io.Closeable;

public interface IStateLabelAggregator {
	Closeable startWaitingOn(String jobId);

	String makeStateLabel();
}
