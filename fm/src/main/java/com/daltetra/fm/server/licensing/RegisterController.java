/*
 * Accepts a Fleet Manager license posted to /api/ui/install-license, either as raw JSON or as
 * base64-encoded JSON, and hands the parsed License to RegistrationService. parseLicense only
 * normalizes the text; all checks on the license itself happen in the service.
 */
package com.daltetra.fm.server.licensing;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RegisterController extends DIPInternalControllerBase {

    @Autowired
    private RegistrationService registerService;

    @AuditedCall({"msgType", "fm-install-license"})
    @RequestMapping("/api/ui/install-license")
    public void instanceLicense(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String license) throws Exception {
        // The text is normalized by parseLicense, bound to License, then passed to the
        // synchronized installLicense.
        registerService.installLicense(JSON.parse(parseLicense(license), License.class));
    }

    /**
     * Input containing a brace is returned unchanged. Anything else must decode from base64 into
     * text that contains a brace. Every failure on that path, including the IOException thrown on
     * purpose, becomes the user-facing Invalid license error. Null input is treated as empty.
     */
    private String parseLicense(String input) {
        String license = input == null ? "" : input.trim();

        // assumes that the raw JSON has braces
        if (license.contains("{")) {
            return license;
        }

        // try to decode the license as base64 data
        try {
            String l2 = new String(Base64.decodeBase64(license), StandardCharsets.UTF_8);
            if (!l2.contains("{")) {
                throw new IOException("");
            }
            return l2;
        } catch (Exception e) {
            throw new ApplicativeException("Invalid license", "This does not look like a valid Fleet Manager license");
        }
    }

}
