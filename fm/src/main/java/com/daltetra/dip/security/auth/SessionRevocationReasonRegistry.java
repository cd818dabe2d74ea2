/*
 * A static, bounded map from access tokens to revocation reasons, filled through mark.
 */
package com.daltetra.dip.security.auth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers why the most recent sessions were revoked, by access token. Only the last
 * {@value #MAX_ENTRIES} are kept.
 */
public final class SessionRevocationReasonRegistry {
    private static final int MAX_ENTRIES = 1000;

    /**
     * removeEldestEntry runs after each put, so the 1001st distinct token pushes out the oldest
     * one. Marking a token again only replaces its reason, because a re-put does not change
     * insertion order. The synchronized wrapper lets several threads call mark at once.
     */
    private static final Map<String, SessionRevokedException.Reason> reasons = Collections.synchronizedMap(
            new LinkedHashMap<String, SessionRevokedException.Reason>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SessionRevokedException.Reason> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    private SessionRevocationReasonRegistry() {
    }

    public static void mark(String accessToken, SessionRevokedException.Reason reason) {
        reasons.put(accessToken, reason);
    }
}
