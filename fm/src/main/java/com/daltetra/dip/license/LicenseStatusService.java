package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public interface LicenseStatusService {

    /** License property holding the end date of the enterprise trial of a community license */
    String PROP_COMMUNITY_TRIAL_UNTIL = "community.eeTrialUntil";

    LicensingStatus getLicensingStatus();


    /**
     * Throws if the current node does not have a valid license
     */
    void failIfLocked();

    /**
     * expired and valid are independent: a license can be expired yet still valid during the grace
     * period.
     */
    @UIModel
    public static class LicensingStatus {
        public License.Content licenseContent;

        public JsonObject sublicense;

        /**
         * Defaults to true and is cleared only when no license file exists.
         */
        public boolean hasLicense = true;

        public boolean valid;
        public boolean expired;
        public long expiresOn;
        /** If valid==false, this is why */
        public String invalidMessage;

        public String refreshStatusMessage;

        public Params properties;

        /**
         * When a community trial is running, community is false and ceEntrepriseTrial is true.
         */
        public boolean ceEntrepriseTrial;
        public long ceEntrepriseTrialUntil;
        public boolean community; // CE only

        public boolean wasCEEntrepriseTrial;

        public String ceInstanceId;
        public String ceRegistrationEmail;

        public boolean trialsExplicitlyEnabled;

        public List<String> userProfiles = new ArrayList<>();
    }
}
