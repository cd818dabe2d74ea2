/*
 * Checks that a sublicense applied to licence limit status can only lower per-profile limits,
 * never adds profiles, and does nothing when it is null.
 */
package com.daltetra.dip.server.services.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

public class SublicenseEnforcerTest {
    @Test
    public void sublicenseOnlyLowersLimits() {
        LicenseLimitsStatus status = new LicenseLimitsStatus();
        status.licensedProfiles.put("DESIGNER", new LicensedProfile("DESIGNER").withLimit(10));
        status.licensedProfiles.put("READER", new LicensedProfile("READER").withLimit(-1));
        status.licensedProfiles.put("ANALYST", new LicensedProfile("ANALYST").withLimit(2));

        // The sublicense JSON keeps its limits by profile name under profileLimits, including
        // ADMIN, which the status does not license.
        JsonObject sl = JSON.parse("{\"profileLimits\":{\"DESIGNER\":3,\"READER\":50,\"ANALYST\":5,\"ADMIN\":4}}", JsonObject.class);
        new SublicenseEnforcer(sl).restrict(status);

        // Traced: DESIGNER goes from 10 to the sublicense's 3, ANALYST keeps its 2 over 5, READER
        // moves from -1 to 50, and ADMIN is not added.
        assertEquals(3, status.licensedProfiles.get("DESIGNER").licensedLimit);
        assertEquals(50, status.licensedProfiles.get("READER").licensedLimit);
        assertEquals(2, status.licensedProfiles.get("ANALYST").licensedLimit);
        assertFalse(status.licensedProfiles.containsKey("ADMIN"));

        // A null sublicense leaves the limits as they were.
        new SublicenseEnforcer(null).restrict(status);
        assertEquals(3, status.licensedProfiles.get("DESIGNER").licensedLimit);
    }
}
