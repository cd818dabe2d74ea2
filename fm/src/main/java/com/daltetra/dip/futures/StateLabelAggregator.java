/*
 * Keeps a list of labels for pending waits and joins them, sorted, into one comma-separated
 * string; each Closeable from startWaitingOn removes its label again on close, and all access goes
 * through the instance lock.
 */
package com.daltetra.dip.futures;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class StateLabelAggregator implements IStateLabelAggregator {
	
	private List<String> stateChunks = Lists.newArrayList();
 
	public synchronized Closeable startWaitingOn(final String chunk) {
		stateChunks.add(chunk);
		return new Closeable() {
			@Override
			public void close() throws IOException {
				stopWaitingOn(chunk);
			}
		};
	}

	public synchronized String makeStateLabel() {
		Collections.sort(stateChunks);
		return Joiner.on(", ").join(stateChunks);
	}

	private synchronized void stopWaitingOn(String chunk) {
		// List.remove drops only one equal entry, so a label added twice stays listed until both
		// of its handles are closed.
		stateChunks.remove(chunk);
	}

}
