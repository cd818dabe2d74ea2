/*
 * Parses an optional sublicense JSON once, with Gson, into a map from profile name to seat count.
 * restrict later applies that map in place to a LicenseLimitsStatus built elsewhere, one profile
 * at a time.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Narrows the limits parsed from a licence to those of its sublicense. A sublicense only lowers
 * seats: it never raises a limit nor adds a profile that the licence does not hold.
 */
public class SublicenseEnforcer {

    public static class StandardSublicense {
        /** Seats per user profile; a negative value leaves the licence's limit as it is */
        public Map<String, Integer> profileLimits = new HashMap<>();
    }

    private final StandardSublicense sublicense;

    public SublicenseEnforcer(JsonObject sublicense) {
        // A null JSON leaves sublicense null, which makes every later restrict call return at
        // once.
        this.sublicense = sublicense == null ? null : new Gson().fromJson(sublicense, StandardSublicense.class);
    }

    public void restrict(LicenseLimitsStatus status) {
        if (sublicense == null || sublicense.profileLimits == null) {
            return;
        }
        for (Map.Entry<String, Integer> e : sublicense.profileLimits.entrySet()) {
            LicensedProfile lp = status.licensedProfiles.get(e.getKey());
            // A profile missing from the status is skipped, which is how a sublicense is kept from
            // adding one; a null seat count is skipped as well.
            if (lp == null || e.getValue() == null || e.getValue() < 0) {
                continue;
            }
            // A negative licensed limit is replaced outright (-1 and 4 give 4); otherwise the
            // lower value wins: 10 and 4 give 4, while 10 and 15 keep 10.
            lp.licensedLimit = lp.licensedLimit < 0 ? e.getValue() : Math.min(lp.licensedLimit, e.getValue());
        }
    }
}
