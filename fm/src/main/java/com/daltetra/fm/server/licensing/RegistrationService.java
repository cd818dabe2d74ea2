/*
 * Installs a new license after checking that it may replace the current one, then saves it and the
 * instance id it carries to files.
 */
package com.daltetra.fm.server.licensing;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.server.FMApp;

import org.springframework.beans.factory.annotation.Autowired;

public class RegistrationService {

    /**
     * Synchronized so that two installs cannot interleave the check with the file writes. Only a
     * valid, non-community license blocks installation; no license, an invalid one or a community
     * one can be replaced. Both verifications run before anything is written, so a rejected
     * license never reaches config/license.json.
     */
    public synchronized void installLicense(License license) throws Exception {
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        if (ls.hasLicense && ls.valid && !ls.community) {
            throw new IllegalArgumentException("Fleet Manager is already registered");
        }

        LicenseUtils.verify(license);

        if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
            throw new IllegalArgumentException("The community license is not allowed on your host");
        }

        JSON.prettyToFile(license, FMApp.getFile("config/license.json"));

        // Handle potential changes in instance id
        FMApp.invalidateCachedLicenseInstanceId();
        if (license.content.instanceId != null) {
            DKUFileUtils.writeFileUTF8(FMApp.getFile("instance-id.txt"), license.content.instanceId);
        }
    }

    @Autowired
    private FMLicenseStatusService licenseStatusService;
}
