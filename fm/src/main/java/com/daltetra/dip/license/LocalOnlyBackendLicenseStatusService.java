/*
 * Builds the licensing status from the config/license.json file under the base folder. The parsed
 * License is cached and re-read only when the file's modification time changes. Each call verifies
 * the license, copies its content and properties, then applies the expiration, node-locking and
 * community-trial checks, and lists the licensed user profiles. getLicensingStatus is synchronized
 * to guard the cache fields, and failIfLocked turns an invalid status into a SecurityException.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.ExpireUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LocalOnlyBackendLicenseStatusService implements LicenseStatusService {

    /**
     * Cache key: the file's last-modified time at the last successful parse; cachedTS starts at 0,
     * so the first call parses.
     */
    private License cachedLicense;
    private long cachedTS;

    @Override
    public synchronized LicensingStatus getLicensingStatus() {
        return getLocalFile();
    }


    protected LicensingStatus getLocalFile() {

        try(DSSMetrics.TimeCtx c2 = DSSMetrics.timeCtx("services.licenses.getLocalFile")) {
            LicensingStatus ls = new LicensingStatus();
            File f = new File(DKUApp.getBaseFolderF(), "config/license.json");
            // A missing file gives hasLicense false, and valid keeps its default of false.
            if (!f.isFile()) {
                ls.hasLicense = false;
                ls.invalidMessage = "No license found";
                return ls;
            }
            long ts = f.lastModified();
            // On a parse failure cachedTS is not updated, so the next call tries parsing again.
            if (ts != cachedTS) {
                try {
                    cachedLicense = JSON.parseFile(f, License.class);
                    cachedTS = ts;
                } catch (Exception e) {
                    logger.warn("Failed to read license file", e);
                    ls.invalidMessage = "Failed to parse license file. Please check logs.";
                    return ls;
                }
            }

            try {
                // When DKU_HA_LICENSE is set, verification is skipped and the license is treated
                // as valid at this step.
                if (System.getenv("DKU_HA_LICENSE") == null) {
                    LicenseUtils.verify(cachedLicense);
                }
                ls.valid = true;
            } catch (Exception e) {
                logger.info("Validation failed", e);
                ls.invalidMessage = e.getMessage();
            }
            ls.licenseContent = JSON.deepCopy(cachedLicense.content);
            ls.sublicense = cachedLicense.sublicense;
            if (ls.licenseContent.properties != null) {
                ls.properties = new Params(ls.licenseContent.properties);
            } else {
                ls.properties = new Params();
            }
            // These checks run after valid is set, so each can only turn it false; checkExpiration
            // can also just flag expired.
            checkExpiration(ls);
            checkNodeLocking(ls);

            boolean isCommunityLicense = "true".equals(ls.licenseContent.communityEdition);
            if (isCommunityLicense) {
                ls.community = true;
                ls.ceInstanceId = ls.licenseContent.instanceId;
                ls.ceRegistrationEmail = ls.licenseContent.licensee.email;

                String ceTrialUntil = ls.properties.getParam(PROP_COMMUNITY_TRIAL_UNTIL, null);
                try {
                    if (!StringUtils.isBlank(ceTrialUntil)) {
                        Date endOfTrial = ExpireUtils.parseStrAsExpires(ceTrialUntil);
                        Date now = new Date();

                        // A trial end in the future reports the license as non-community with the
                        // trial end time; a past end only sets wasCEEntrepriseTrial. A parse error
                        // is logged and leaves community true.
                        if (endOfTrial.after(now)) {
                            ls.community = false;
                            ls.ceEntrepriseTrial = true;
                            ls.ceEntrepriseTrialUntil = endOfTrial.getTime();
                        } else {
                            // trial has expired
                            ls.wasCEEntrepriseTrial = true;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Bad license trial data", e);
                }

            }

            // This limits status is only a container that collects the licensed profile names; the
            // "none" profile is added unless dku.licensing.addNoneProfile is false.
            LimitsStatusComputer.LicenseLimitsStatus fakeLimitsStatusForListingProfiles = new LimitsStatusComputer.LicenseLimitsStatus();
            LicenseLimitsParser.parseLicensedProfiles(ls, fakeLimitsStatusForListingProfiles);
            boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
            if (addNoneProfile) {
                LicenseLimitsParser.addNoneProfile(fakeLimitsStatusForListingProfiles);
            }
            
            ls.userProfiles = Lists.newArrayList(fakeLimitsStatusForListingProfiles.licensedProfiles.keySet());
            return ls;
        }
    }

    /**
     * A null allowedNodes means no node restriction. A rejected node and a failed check both mark
     * the status invalid, with different messages.
     */
    protected void checkNodeLocking(LicensingStatus ls) {
        if (ls.licenseContent.allowedNodes != null) {
            try {
                if (!LicenseUtils.verifyNode(ls.licenseContent.allowedNodes)) {
                    ls.valid = false;
                    ls.invalidMessage = "Your license is not authorized on this node";
                }
            } catch (Exception e) {
                logger.warn("Failed to verify license node", e);
                ls.valid = false;
                ls.invalidMessage = "Your license could not be verified on this node";
            }
        }
    }

    /**
     * expiresOn is parsed with the ISO basic date format (yyyyMMdd). Expiry alone sets expired;
     * invalidation needs more than 1000 × 86400 × 7 = 604,800,000 ms (seven days). Example: 3 days
     * past keeps valid, 8 days past sets it false.
     */
    protected void checkExpiration(LicensingStatus ls) {
        if (ls.licenseContent.expiresOn != null) {
            long now = System.currentTimeMillis();
            ls.expiresOn = ISODateTimeFormat.basicDate().parseMillis(ls.licenseContent.expiresOn);
            if (now > ls.expiresOn) {
                ls.expired = true;
                if (now - ls.expiresOn > 1000L * 86400 * 7) {
                    ls.valid = false;
                    ls.invalidMessage = "License has expired";
                }
            }
        }
    }

    @Override
    public void failIfLocked() {
        if (!getLicensingStatus().valid) {
            throw new SecurityException("License error. Action denied");
        }
    }

    private static Logger logger = Logger.getLogger("dku.licensing");
}
