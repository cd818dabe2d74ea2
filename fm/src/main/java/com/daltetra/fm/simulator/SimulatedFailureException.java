/*
 * Unchecked exception thrown by SimulatorBasics.failIf while a failure count remains.
 */
package com.daltetra.fm.simulator;

public class SimulatedFailureException extends RuntimeException {
	public SimulatedFailureException(String message) {
		super(message);
	}
}
