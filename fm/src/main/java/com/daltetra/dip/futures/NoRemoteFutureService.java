/*
 * Runs every job in the local process: runFuture ignores the type token and delegates to
 * safeRunFuture, and both waits poll with a growing delay.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

public class NoRemoteFutureService extends FutureServiceBase {
	@Override
	public <T> FutureResponse<T> runFuture(final FutureThreadBase<T> ft, long waitTimeoutInMs,
			TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
		return safeRunFuture(ft, waitTimeoutInMs);
	}

	/**
	 * The delay runs 25, 50, 75 ms and so on, capped at 500. Polling through getUpdate claims the
	 * result and rethrows the job's failure.
	 */
	@Override
	public <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception {
		int delay = 25;
		FutureResponse<T> reponse;
		do {
			Thread.sleep(delay);
			delay = Math.min(delay + 25, 500);
			reponse = getUpdate(jobId);
		} while (!reponse.hasResult);
		return reponse;
	}

	@Override
	public <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception {
		int delay = 25;
		FutureResponse<T> reponse;
		do {
			Thread.sleep(delay);
			delay = Math.min(delay + 25, 500);
			reponse = getProgress(jobId);
		} while (!reponse.hasResult);
		return reponse;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.future");

}
