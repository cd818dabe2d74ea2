package com.daltetra.fm.model;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.server.agentapi.AgentAPIController;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/**
 * Static helpers only. The private constructor stops instantiation.
 */
public class Utils {

    private Utils(){}

    /**
     * Convert the String configuration in object of class expectedConfigurationClass
     */
    public static <T> T getConfiguration(String configuration, Class<T> expectedConfigurationClass) {
        return JSON.parse(configuration, expectedConfigurationClass);
    }

    /**
     * Compute the percentage.
     * @param numerator the numerator
     * @param denominator the denominator
     * @return a percentage
     */
    public static double computePercentage(long numerator, long denominator) {
        // There is no zero check. A denominator of 0 gives Infinity, or NaN for 0/0. Example: 25
        // over 200 gives 12.5.
        return (double)numerator / (double)denominator * 100.0;
    }

    /**
     * Compute the percentage.
     * @param optionalNumerator the optional numerator
     * @param optionalDenominator the optional denominator
     * @return a percentage if both numerator and denominator are present and the denominator is not zero
     */
    public static Optional<Double> computePercentage(Optional<Long> optionalNumerator, Optional<Long> optionalDenominator) {
        // Empty when either value is missing or the denominator is 0, so no Infinity or NaN
        // escapes.
        return optionalNumerator.flatMap(numerator ->
                optionalDenominator.flatMap(denominator -> {
                    if (denominator == 0L) {
                        return Optional.empty();
                    }

                    return Optional.of(computePercentage(numerator, denominator));
        }));
    }

    /**
     * This is int arithmetic. It stays in range up to 35791 minutes; 35792 minutes already exceeds
     * Integer.MAX_VALUE milliseconds.
     */
    public static int convertMinutesInMilliseconds(int minutes) {
        return convertSecondsInMilliseconds(minutes * 60);
    }

    /**
     * This overflows int above 2147483 seconds.
     */
    public static int convertSecondsInMilliseconds(int seconds) {
        return seconds * 1000;
    }

    /**
     * Parse an Heartbeat state from JSON.
     * @param optionalHeartbeatState heartbeat state in JSON
     * @return the Heartbeat state, or empty if no JSON is given.
     */
    public static Optional<AgentAPIController.HeartbeatState> parseHeartbeatState(Optional<String> optionalHeartbeatState) {
        return optionalHeartbeatState.map(heartbeatState -> JSON.parse(heartbeatState, AgentAPIController.HeartbeatState.class));
    }

    /**
     * Formats in the server's default time zone, so the same timestamp prints differently on hosts
     * in different zones.
     */
    public static String toPrintedTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp);
        ZonedDateTime dateTime = instant.atZone(ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static Optional<String> toPrintedDuration(Optional<Long> timestamp1, Optional<Long> timestamp2) {
        if (timestamp1.isEmpty() || timestamp2.isEmpty()) {
            return Optional.empty();
        }

        // The duration is timestamp1 minus timestamp2, so timestamp1 is expected to be the later
        // one.
        Duration duration = Duration.ofMillis(timestamp1.get() - timestamp2.get());
        long days = duration.toDays();
        long hours = duration.minusDays(days).toHours();
        long minutes = duration.minusDays(days).minusHours(hours).toMinutes();
        long seconds = duration.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds();

        // Only the two largest units are kept. Example: 90061000 ms is 1 day, 1 h, 1 m, 1 s, which
        // prints "1d 1h".
        if (days > 0) {
            return Optional.of(String.format("%dd %dh", days, hours));
        } else if (hours > 0) {
            return Optional.of(String.format("%dh %dm", hours, minutes));
        } else if (minutes > 0) {
            return Optional.of(String.format("%dm %ds", minutes, seconds));
        } else {
            return Optional.of(String.format("%ds", seconds));
        }
    }

}
