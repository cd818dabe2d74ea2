/*
 * Unchecked exception thrown by SimulatorBasics.crashIf while a crash count remains.
 */
package com.daltetra.fm.simulator;

public class SimulatedCrashException extends RuntimeException {
	public SimulatedCrashException(String message) {
		super(message);
	}
}
