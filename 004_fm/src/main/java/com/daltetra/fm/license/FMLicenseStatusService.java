/*
 * Reports the license state from config/license.json under the base folder. The no-argument
 * getLicensingStatus parses the file only when its modification time changes and caches the parsed
 * License; it is synchronized because it updates that cache. The License overload verifies the
 * license (skipped when DKU_HA_LICENSE is set), fills content, sublicense and properties, then
 * applies checkExpiration. failIfLocked runs this whole path and throws SecurityException when the
 * result is not valid.
 */
package com.daltetra.fm.license;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.io.File;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FMLicenseStatusService implements LicenseStatusService {
    /**
     * Last parsed license and the file timestamp it was read at; only touched inside the
     * synchronized getLicensingStatus().
     */
    private License cachedLicense;
    private long cachedTS;

    public synchronized LicensingStatus getLicensingStatus() {
        try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx("services.licenses.getLocalFile")) {
            LicenseStatusService.LicensingStatus status = new LicenseStatusService.LicensingStatus();
            File licenseFile = new File(DKUApp.getBaseFolderF(), "config/license.json");
            // Without a file, hasLicense is set false and nothing is cached or verified.
            if (!licenseFile.isFile()) {
                status.hasLicense = false;
                status.invalidMessage = "No license found";
                return status;
            }
            long ts = licenseFile.lastModified();
            // A parse failure returns early and leaves cachedTS unchanged, so the next call tries
            // the file again.
            if (ts != cachedTS) {
                try {
                    cachedLicense = JSON.parseFile(licenseFile, License.class);
                    cachedTS = ts;
                } catch (Exception e) {
                    logger.warn("Failed to read license file", e);
                    status.invalidMessage = "Failed to parse license file. Please check logs.";
                    return status;
                }
            }

            return getLicensingStatus(cachedLicense);
        }
    }

    public LicenseStatusService.LicensingStatus getLicensingStatus(License license) {
        LicenseStatusService.LicensingStatus status = new LicenseStatusService.LicensingStatus();
        try {
            // With DKU_HA_LICENSE set to any value, verification is skipped and the license counts
            // as valid.
            if (System.getenv("DKU_HA_LICENSE") == null) {
                LicenseUtils.verify(license);
            }
            status.valid = true;
        } catch (Exception e) {
            logger.info("Validation failed", e);
            status.invalidMessage = e.getMessage();
        }
        status.licenseContent = JSON.deepCopy(license.content);

        status.sublicense = license.sublicense;

        // Missing properties yield an empty Params rather than null.
        if (status.licenseContent.properties != null) {
            status.properties = new Params(status.licenseContent.properties);
        } else {
            status.properties = new Params();
        }

        checkExpiration(status);
        return status;
    }

    /**
     * expiresOn is parsed as an ISO basic date (yyyyMMdd). Example: 3 days past it, expired is
     * true but valid keeps its value; 8 days past, which is more than 604800000 ms, valid becomes
     * false.
     */
    protected void checkExpiration(LicensingStatus status) {
        if (status.licenseContent.expiresOn != null) {
            final long now = System.currentTimeMillis();
            status.expiresOn = ISODateTimeFormat.basicDate().parseMillis(status.licenseContent.expiresOn);
            if (now > status.expiresOn) {
                status.expired = true;
                // Allow for grace period of 7 days after expiry
                if (now - status.expiresOn > 1000L * 3600 * 24 * 7) {
                    status.valid = false;
                    status.invalidMessage = "License has expired";
                }
            }
        }
    }

    public void failIfLocked() {
        if (!getLicensingStatus().valid) {
            throw new SecurityException("License error. Action denied");
        }
    }

    private static Logger logger = Logger.getLogger("dku.licensing");
}
