/*
 * Supplies backoff policies for the Google API client. The strategy returned by expBackOff builds
 * a fresh exponential backoff on each build call, so retry state is not shared between uses.
 */
package com.daltetra.dip.utils;

import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;

public interface BackOffStrategy {
    BackOff build();

    public static BackOffStrategy expBackOff(
            int initialWaitMs,
            int maxWaitMs,
            double multiplier) {
        return () -> {
            return new ExponentialBackOff.Builder()
                    .setMaxIntervalMillis(maxWaitMs)
                    .setInitialIntervalMillis(initialWaitMs)
                    .setMaxElapsedTimeMillis(Integer.MAX_VALUE)
                    .setMultiplier(multiplier).build();
        };
    }
}
