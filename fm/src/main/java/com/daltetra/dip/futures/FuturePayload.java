/*
 * A plain description of a running job. Build it with newSimple, then add extras by chaining
 * withExtra.
 */
package com.daltetra.dip.futures;

import java.util.HashMap;
import java.util.Map;

/**
 * What a future does, as shown to clients listing the running jobs.
 */
public class FuturePayload {
    public String action;
    public String displayName;
    public Map<String, Object> extras = new HashMap<>();

    public static FuturePayload newSimple(String action, String displayName) {
        FuturePayload fp = new FuturePayload();
        fp.action = action;
        fp.displayName = displayName;
        return fp;
    }

    public FuturePayload withExtra(String key, FuturePayload value) {
        // A repeated key replaces the earlier value. Returning this allows
        // newSimple(...).withExtra(...).withExtra(...).
        extras.put(key, value);
        return this;
    }
}
