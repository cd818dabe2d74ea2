/*
 * Runs a task on a new thread and blocks until it finishes. That thread always calls
 * dbService.close() when it ends. An exception thrown by the task stays in the worker thread, and
 * join still returns normally.
 */
package com.daltetra.fm.simulator;

import com.daltetra.fm.server.db.DatabaseAccessService;

public class SimulatorUtils {
	public static void runInThread(Runnable runnable, DatabaseAccessService dbService) throws InterruptedException {
		IsolatedDBThread thread = new IsolatedDBThread(runnable, dbService);
		thread.start();
		thread.join();
	}

	public static class IsolatedDBThread extends Thread {
		private final DatabaseAccessService dbService;

		public IsolatedDBThread(Runnable runnable, DatabaseAccessService dbService) {
			super(runnable);
			this.dbService = dbService;
		}

		@Override
		public void run() {
			try {
				super.run();
			} finally {
				// Close all entity connections initialized from the thread
				dbService.close();
			}
		}
	}
}
