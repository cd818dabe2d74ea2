/*
 * Computes seat usage for a set of instances that share one license, both per instance and
 * globally with each login counted once. compute reads the licensing status once. For each
 * instance it builds a LicenseLimitsStatus from that status, narrows it by the sublicense, and
 * tallies the instance's users with getLimitsStatus, while recording every profile each login
 * holds anywhere. A fresh global status is then built the same way and tallied from one profile
 * per login, chosen by getHighestProfile. Trial lists are always passed empty.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides the capability to compute the license usage status for a set of Daltetra
 * instances, taking into account users that might be present on multiple instances of the set.
 */
public class MultiInstancesLicenseStatusComputer {

    private static DKULogger logger = DKULogger.getLogger("dku.licensing.multiinstance");

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Autowires the service field itself, so instances built with new are ready to compute.
     */
    public MultiInstancesLicenseStatusComputer() {
        SpringUtils.getInstance().autowire(this);
    }

    static class UserAndProfile {
        String login;
        String userProfile;
    }

    public static class InstanceUsageData {
        String instanceId;
        List<UserAndProfile> users = new ArrayList<>();
    }

    public static class LicenseUsageComputeQuery {
        List<InstanceUsageData> instances = new ArrayList<>();
    }

    public static class InstanceLicensingStatus {
        String instanceId;
        LimitsStatusComputer.LicenseLimitsStatus status;
    }


    public static class GlobalLicensingStatus {
        public List<InstanceLicensingStatus> perInstance = new ArrayList<>();
        public LimitsStatusComputer.LicenseLimitsStatus globalStatus;
    }

    public GlobalLicensingStatus compute(LicenseUsageComputeQuery query) {
        GlobalLicensingStatus ret = new GlobalLicensingStatus();

        // Read once and reused, so every instance and the global status start from the same
        // licensed limits.
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();

        // A login seen on several instances, or more than once on one instance, gets one list
        // entry per occurrence; getHighestProfile removes the duplicates later.
        Map<String, List<String>> allProfilesPerUser = new HashMap<>(); // All the different profiles that each user uses

        for (InstanceUsageData iud : query.instances) {
            logger.info("Starting to work for instance " + iud.instanceId);
            InstanceLicensingStatus instanceLicensingStatus = new InstanceLicensingStatus();
            instanceLicensingStatus.instanceId = iud.instanceId;
            ret.perInstance.add(instanceLicensingStatus);

            instanceLicensingStatus.status = new LimitsStatusComputer.LicenseLimitsStatus();
            LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingStatus.status);
            // Applied after parsing and before counting, so the limits used below are the
            // restricted ones.
            new SublicenseEnforcer(ls.sublicense).restrict(instanceLicensingStatus.status);

            List<String> userProfilesOnInstance = new ArrayList<>();
            iud.users.stream().forEach(iu -> {
                List<String> iuProfiles = allProfilesPerUser.get(iu.login);
                if (iuProfiles == null) {
                    iuProfiles = new ArrayList<>();
                    allProfilesPerUser.put(iu.login, iuProfiles);
                }
                iuProfiles.add(iu.userProfile);
                userProfilesOnInstance.add(iu.userProfile);
            });

            LimitsStatusComputer lsc = new LimitsStatusComputer();
            // Trials are passed as an empty list, so the trials count always stays 0.
            instanceLicensingStatus.status.profileLimits = lsc.getLimitsStatus(instanceLicensingStatus.status.licensedProfiles.values(), instanceLicensingStatus.status.fallbackProfile,
                    userProfilesOnInstance, new ArrayList<>());
            logger.info("Done to work on instance " + iud.instanceId);
        }

        // Now handle all duplicates
        logger.info("Computing global status");
        ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
        new SublicenseEnforcer(ls.sublicense).restrict(ret.globalStatus);

        // Holds one entry per distinct login, so a user on three instances takes one global seat
        // at a single profile; e.g. a login with profiles [A, B], where A's demotesFrom lists B,
        // keeps B.
        List<String> dedupedGlobalProfiles = new ArrayList<>();
        for (Map.Entry<String,List<String>> e : allProfilesPerUser.entrySet()) {
            // The result is the higher profile among the used profiles
            String highestProfileForUser = new LimitsStatusComputer().getHighestProfile(ret.globalStatus.licensedProfiles.values(), e.getValue(), ret.globalStatus.fallbackProfile);
            logger.info("For user " + e.getKey() + " from source profiles " + JSON.json(e.getValue()) + " kept profile " + highestProfileForUser);
            dedupedGlobalProfiles.add(highestProfileForUser);
        }

        LimitsStatusComputer lsc = new LimitsStatusComputer();
        ret.globalStatus.profileLimits = lsc.getLimitsStatus(ret.globalStatus.licensedProfiles.values(), ret.globalStatus.fallbackProfile,
                dedupedGlobalProfiles, new ArrayList<>());

        return ret;
    }


}
