/*
 * Checks that a request built from a Base64 "id:secret" token verifies only with the same secret
 * and only while its date is recent, and that a token without a colon cannot be built.
 */
package com.daltetra.fm.license;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class LicenseRequestUtilsTest {
    @Test
    public void signedRequestVerifiesOnlyWithItsToken() {
        // buildRequest splits the decoded token at the colon into id and secret.
        String token = Base64.getEncoder().encodeToString("tenant-1:s3cret".getBytes(StandardCharsets.UTF_8));
        LicenseRequestUtils.LicenseRequest req = LicenseRequestUtils.buildRequest(token);
        // With the matching secret, verification returns normally; with any other secret it
        // throws.
        LicenseRequestUtils.verifyRequest(req, "s3cret");
        assertThrows(RuntimeException.class, () -> LicenseRequestUtils.verifyRequest(req, "other"));
        // The date is in milliseconds, so this backdates the request by six minutes. That is
        // enough for the correct secret to be refused.
        req.date -= 6 * 60 * 1000;
        assertThrows(RuntimeException.class, () -> LicenseRequestUtils.verifyRequest(req, "s3cret"));
        String noColon = Base64.getEncoder().encodeToString("justanid".getBytes(StandardCharsets.UTF_8));
        // With no colon, the split has no second part, and reading it throws
        // ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> LicenseRequestUtils.buildRequest(noColon));
    }
}
