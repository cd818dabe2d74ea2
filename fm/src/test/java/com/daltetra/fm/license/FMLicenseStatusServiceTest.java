package com.daltetra.fm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class FMLicenseStatusServiceTest {
    private static final String PASTED = "{\"content\":{\"licensee\":{\"email\":\"a@b.c\"},\"expiresOn\":\"29991231\","
            + "\"properties\":{\"standardOffer\":\"discover-fy2023-1\"}}}";

    @Test
    public void forgedOrExpiredLicencesAreInvalid() throws Exception {
        FMLicenseStatusService service = new FMLicenseStatusService();

        // Signed, but by a key other than the issuer's
        License forged = JSON.parse(PASTED, License.class);
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(new Gson().toJson(forged.content).getBytes(StandardCharsets.UTF_8));
        forged.signature = Base64.getEncoder().encodeToString(sig.sign());
        LicensingStatus ls = service.getLicensingStatus(forged);
        assertFalse(ls.valid);
        assertTrue(ls.invalidMessage.startsWith("License signature"), ls.invalidMessage);

        // Past the week of grace, expiry is reported
        License expired = JSON.parse(PASTED.replace("29991231", "20200101"), License.class);
        ls = service.getLicensingStatus(expired);
        assertTrue(ls.expired);
        assertFalse(ls.valid);
        assertEquals("License has expired", ls.invalidMessage);
    }
}
