/*
 * Adds delays, failures and crashes to simulated steps, driven by per-step variables in a shared
 * SimulatorVariables. simulate sleeps and may then fail. simulateInterruptable passes interruption
 * to the caller and checks for a crash before checking for a failure. Each check reads and
 * decrements that step's counter and throws while the count read is positive.
 */
package com.daltetra.fm.simulator;

public class SimulatorBasics {
	private final SimulatorVariables variables;

	public SimulatorBasics(SimulatorVariables variables) {
		this.variables = variables;
	}

	/**
	 * Sleep, potentially fail.
	 */
	public void simulate(String step) {
		// Sleeping comes first, so a requested failure still waits out the step's delay.
		sleep(step);
		failIf(step);
	}

	/**
	 * Sleep, potentially fail or crash.
	 */
	public void simulateInterruptable(String step) throws InterruptedException {
		sleepInterruptable(step);
		// When both counts are positive the crash wins, and the failure counter is not touched on
		// that call.
		crashIf(step);
		failIf(step);
	}

	public void sleep(String durationVariable) {
		try {
			sleepInterruptable(durationVariable);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and restores the flag, and simulate still goes on
			// to failIf.
			Thread.currentThread().interrupt();
		}
	}

	public void sleepInterruptable(String durationVariable) throws InterruptedException {
		long duration = variables.getDurationVariable(durationVariable);
		// A zero or negative duration skips sleeping.
		if (duration > 0) {
			Thread.sleep(duration);
		}
	}

	public void failIf(String failureVariableName) {
		int failCount = variables.getFailVariableAndDecrement(failureVariableName);
		if (failCount > 0) {
			throw new SimulatedFailureException("Requested failure: " + failureVariableName + ". " + getInfoMessage("fail", failCount));
		}
	}

	public void crashIf(String failureVariableName) {
		int crashCount = variables.getCrashVariableAndDecrement(failureVariableName);
		if (crashCount > 0) {
			throw new SimulatedCrashException("Requested failure: " + failureVariableName + ". " + getInfoMessage("crash", crashCount));
		}
	}

	/**
	 * The count includes the current call. 1 means later calls succeed, 2 means one more call will
	 * fail, and Integer.MAX_VALUE is treated as permanent. For example, 4 gives "The following
	 * next 3 calls will fail".
	 */
	private String getInfoMessage(String operation, int failCount) {
		String infoMsg;
		if (failCount == 1) {
			infoMsg = "Next calls will succeed.";
		} else if (failCount == 2) {
			infoMsg = "The next call will " + operation + ", then subsequent calls will succeed.";
		} else if (failCount == Integer.MAX_VALUE) {
			infoMsg = "All calls are doomed to " + operation + ".";
		} else {
			infoMsg = "The following next " + (failCount - 1) + " calls will " + operation + ", then subsequent calls will succeed";
		}
		return infoMsg;
	}
}
