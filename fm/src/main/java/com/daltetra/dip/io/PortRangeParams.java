/*
 * Holds an optional port range and produces an iterator that visits every port in it once. The
 * walk begins at a random or given port and wraps from end back to start.
 */
package com.daltetra.dip.io;

import java.util.Iterator;
import java.util.Random;

public class PortRangeParams {
    public boolean enabled;            // True to use the port range.
    public int start = 1024;
    public int end = 65535;
    public boolean autoSparkConfig;


    public boolean isValid() {
        // Rejects ports below 1024 and a range that is empty or has only one port.
        return start >= 1024 && end > start && end <= 65535;
    }

    protected int newStartingPoint() {
        // The +1 makes end inclusive: with start 1024 and end 1026 the result is 1024, 1025 or
        // 1026.
        return new Random().nextInt(end - start + 1) + start;
    }

    public Iterable<Integer> getRange() {
        int startingValue = newStartingPoint();
        return getRange(startingValue);
    }

    public Iterable<Integer> getRange(int startingValue) {
        // Java asserts run only when assertions are enabled, so these checks are skipped
        // otherwise.
        assert enabled : "Can't get range iterable because port range disabled";
        assert isValid() : "Invalid Port range params";

        return () -> new Iterator<Integer>() {
            int nextValue = -1;

            @Override
            public boolean hasNext() {
                // The sentinel -1 keeps this true before the first next call; iteration stops once
                // the cursor comes back around to startingValue.
                return (nextValue != startingValue);
            }

            @Override
            public Integer next() {
                if (nextValue == -1) {
                    nextValue = startingValue;
                }
                int ret = nextValue;

                // Wraps around: with a range of 1024 to 1026 and a start of 1025, the order is
                // 1025, 1026, 1024, and then it stops.
                if (ret == end) {
                    nextValue = start;
                } else {
                    nextValue++;
                }

                return ret;
            }
        };
    }
}
