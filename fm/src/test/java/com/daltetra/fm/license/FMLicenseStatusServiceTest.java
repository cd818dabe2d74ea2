/*
 * Parses a minimal pasted licence with JSON.parse and checks that FMLicenseStatusService, built
 * with no arguments, reports an expired licence as expired and not valid, with its message.
 */
package com.daltetra.fm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.utils.JSON;

import org.junit.jupiter.api.Test;

public class FMLicenseStatusServiceTest {
    /**
     * A minimal licence: licensee email, an expiry far in the future and an offer property. The
     * test replaces the expiry with a past value.
     */
    private static final String PASTED = "{\"content\":{\"licensee\":{\"email\":\"a@b.c\"},\"expiresOn\":\"29991231\","
            + "\"properties\":{\"standardOffer\":\"discover-fy2023-1\"}}}";

    @Test
    public void expiredLicencesAreInvalid() throws Exception {
        FMLicenseStatusService service = new FMLicenseStatusService();

        // Past the week of grace, expiry is reported
        License expired = JSON.parse(PASTED.replace("29991231", "20200101"), License.class);
        // The status is computed from the licence object alone.
        LicensingStatus ls = service.getLicensingStatus(expired);
        assertTrue(ls.expired);
        assertFalse(ls.valid);
        assertEquals("License has expired", ls.invalidMessage);
    }
}
