/*
 * Runs a task and exits the JVM with a status code if it throws anything.
 */
package com.daltetra.dip.utils;

public class SystemUtils {
	
	@FunctionalInterface
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	public static void runAndExitIfExceptionIsThrown(ThrowingRunnable throwingRunnable) {
		runAndExitIfExceptionIsThrown(throwingRunnable, 1);
	}
	
	public static void runAndExitIfExceptionIsThrown(ThrowingRunnable throwingRunnable, int exitStatusCode) {
		try {
			throwingRunnable.run();
		} catch(Throwable e) {
			logger.error("Exception thrown, aborting process.", e);
			System.exit(exitStatusCode);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.systemutils");
}
