/*
 * Builds licensing status for every logical instance of a tenant and for the tenant's global
 * license. getGlobalLicensingSummary reads only the stored licenses, while
 * getGlobalLicensingStatus runs GlobalLicensingStatusThread as a future that also sends a
 * GET_USER_INFO agent command to each running instance to learn which user profiles are in use.
 * Both paths turn each license into a LicensingStatus with buildLicensingStatus and parse its
 * profiles with LicenseLimitsParser, and each instance status is then passed through
 * SublicenseEnforcer. The thread collects each user's profiles across instances in two maps, one
 * for regular and one for trial users, and reduces each map to one profile per user before
 * computing the global limits.
 */
package com.daltetra.fm.server.licensing;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.License.Content;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.security.AuthorizationMatrixBase;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommand;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService.AgentCommandType;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesCRUDService.InstanceLicense;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.instances.UnsupportedAgentCommandException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CentralLicensingStatusService {

    /**
     * License status for the whole group of instances
     */
    public static class GlobalLicensingStatus {
        /** Whether usage data was fetched from the instances **/
        public boolean hasUsageData = false;
        /** Whether we managed to get usage data for ALL instances **/
        public boolean hasCompleteUsageData = false;
        /** The status of each instance **/
        public List<InstanceLicensingStatus> perInstance = new ArrayList<>();
        /** The aggregated global status (may be null if there is no global license) **/
        public LicenseLimitsStatus globalStatus;
        /**
         * Every sublicense of the tenant, as listed by SublicenseCRUDService, whether or not any
         * instance uses it.
         */
        public List<SublicenseDTO> sublicenses = new ArrayList<>();
    }

    /**
     * Per-instance entry. Both paths create status before anything can fail, so a failed instance
     * still appears with a default LicenseLimitsStatus.
     */
    public static class InstanceLicensingStatus {
        String instanceId;
        String instanceLabel;
        boolean usesSublicense;
        String sublicenseId;
        String sublicenseLabel;

        /**
         * Set only by the thread path, when reading the license or fetching usage for this
         * instance throws.
         */
        SerializedError error;

        LicenseLimitsStatus status;
        /**
         * Copied from the agent's GET_USER_INFO reply, so it stays null when the agent was never
         * reached.
         */
        PerUserAuthorizationMatrix authorizationMatrix;
    }

    /**
     * License-only view: no instance is contacted, so profileLimits are never computed and
     * hasUsageData stays false. A failure on one instance is logged and skipped. That entry keeps
     * whatever fields were set before the exception, and no error is recorded.
     */
    public GlobalLicensingStatus getGlobalLicensingSummary(String tenantId) {
        GlobalLicensingStatus ret = new GlobalLicensingStatus();

        ret.sublicenses = sublicensesCRUDService.list(tenantId);

        // for each instance, get info from license
        List<PublicLogicalInstance> instances = instancesService.list(tenantId);
        for (PublicLogicalInstance pli : instances) {
            InstanceLicensingStatus instanceLicensingSummary = new InstanceLicensingStatus();

            instanceLicensingSummary.instanceId = pli.id;
            instanceLicensingSummary.instanceLabel = pli.label;
            // Added before parsing so the instance appears in the result even if reading its
            // license fails below.
            ret.perInstance.add(instanceLicensingSummary);

            instanceLicensingSummary.status = new LicenseLimitsStatus();
            try {
                InstanceLicense instanceLicense = instancesService.getLicense(tenantId, pli.id);
                instanceLicensingSummary.usesSublicense = instanceLicense.usesSublicense;
                instanceLicensingSummary.sublicenseId = instanceLicense.sublicenseId;
                instanceLicensingSummary.sublicenseLabel = instanceLicense.sublicenseLabel;
                // A blank license leaves the default status instead of raising an error.
                if (StringUtils.isNotBlank(instanceLicense.license)) {
                    License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);
                    LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);

                    LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingSummary.status);

                    // The sublicense is applied to the status only after the full instance license
                    // has been parsed into it.
                    new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingSummary.status);
                }
            } catch (Exception e) {
                logger.info("Failed to get data from instance " + pli.id, e);
            }
        }

        // group information
        ret.globalStatus = new LicenseLimitsStatus();

        Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert(t != null);
        String globalLicense = t.getLicense();
        // Unlike the thread path, a tenant without a global license is reported as globalStatus
        // null rather than as a failure.
        if (StringUtils.isBlank(globalLicense)) {
            ret.globalStatus = null;
        } else {
            License globalLicenseObj = JSON.parse(globalLicense, License.class);
            LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
            LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
        }

        return ret;
    }

    /**
     * Runs the status thread as a future and waits for agent command replies.
     */
    @Autowired
    private NoRemoteFutureService futureService;

    /**
     * Queues the GET_USER_INFO command for an instance's agent.
     */
    @Autowired
    private InstanceAgentActionsQueueService queueService;

    @Autowired
    private InstancesCRUDService instancesService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private SublicenseCRUDService sublicensesCRUDService;

    /**
     * Resolves the physical instance behind a logical one; its lifecycle stage decides whether the
     * agent is asked.
     */
    @Autowired
    private PhysicalInstanceProvisioningService physicalInstancesService;

    /**
     * One user entry of the GET_USER_INFO reply. hasValidTrialToken decides whether the profile
     * counts as trial or regular usage.
     */
    static class GetAssignedUserProfilesCommandUser {
        String login;
        String userProfile;
        String lastSessionActivity;
        boolean hasValidTrialToken;
    }

    /**
     * Authorization matrix as sent by the agent. The compute method overwrites each user's profile
     * and lastSessionActivity from the matching reply entry.
     */
    static class PerUserAuthorizationMatrix {
        PerUser perUser = new PerUser();

        static class PerUser extends AuthorizationMatrixBase {
            public List<FMMatrixUser> users = new ArrayList<>();
        }

        static class FMMatrixUser {
            public String login;
            public String displayName;
            public String email;
            public String profile;
            public String lastSessionActivity;
        }
    }

    /** returned from executing the GET_USER_INFO agent command */
    static class UserInfoCommandResult {
        PerUserAuthorizationMatrix authorizationMatrix;
        List<GetAssignedUserProfilesCommandUser> userProfilesAndActivity = new ArrayList<>();
    }


    /**
     * Runs the thread as a future and returns the resulting FutureResponse. The anonymous Gson
     * TypeToken keeps the generic result type.
     */
    public FutureResponse<GlobalLicensingStatus> getGlobalLicensingStatus(FMAuthCtx authCtx) throws Exception {
        return futureService.runFuture(new GlobalLicensingStatusThread(dbService, authCtx, "?"), 0, new TypeToken<FutureResponse<GlobalLicensingStatus>>() {});
    }

    /**
     * Inner class so that compute can use the enclosing service's injected fields and
     * buildLicensingStatus.
     */
    class GlobalLicensingStatusThread extends SimpleFMFutureThread<GlobalLicensingStatus> {
        public GlobalLicensingStatusThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix) {
            super(dbService, owner, prefix);
        }

        @Override
        protected GlobalLicensingStatus compute() throws Exception {
            GlobalLicensingStatus ret = new GlobalLicensingStatus();
            ret.hasUsageData = true;
            ret.hasCompleteUsageData = true;

            // get list of instances
            List<PublicLogicalInstance> instances = instancesService.list(owner.getTenantId());
            ret.sublicenses = sublicensesCRUDService.list(owner.getTenantId());

            // for each instance, get info from instance
            Map<String, List<String>> allProfilesPerUser = new HashMap<>();
            // Same collection for users holding a valid trial token, kept apart so trial usage is
            // counted separately.
            Map<String, List<String>> allTrialProfilesPerUser = new HashMap<>();
            try (AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Fetching usage data from instances", instances.size(), StateUnit.NONE)) {
                for (PublicLogicalInstance pli : instances) {
                    logger.info("Starting to work on instance " + pli.id + " (" + pli.label + ")");
                    // Progress is incremented before the abort check, so the instance skipped on
                    // abort is still counted.
                    FutureProgress.getState().increment(1);
                    // On abort the loop stops. Instances already processed stay in perInstance,
                    // and the global status is still computed from what was gathered.
                    if (this.isAborted()) {
                        logger.info("Usage fetch aborted, skipping remaining instances");
                        break;
                    }

                    InstanceLicensingStatus instanceLicensingStatus = new InstanceLicensingStatus();
                    instanceLicensingStatus.instanceId = pli.id;
                    instanceLicensingStatus.instanceLabel = pli.label;
                    ret.perInstance.add(instanceLicensingStatus);

                    instanceLicensingStatus.status = new LicenseLimitsStatus();

                    // try-with-resources closes the nested progress state even when the body
                    // throws into the catch below.
                    try (AutocloseableFutureProgressState fps2 = FutureProgress.pushAutoCloseableState("Fetching usage data from " + pli.label)) {
                        // try to get the instance license, to have license informations even if we fail to communicate with the instance
                        InstanceLicense instanceLicense = instancesService.getLicense(owner.getTenantId(), pli.id);
                        instanceLicensingStatus.usesSublicense = instanceLicense.usesSublicense;
                        instanceLicensingStatus.sublicenseId = instanceLicense.sublicenseId;
                        instanceLicensingStatus.sublicenseLabel = instanceLicense.sublicenseLabel;

                        // Thrown after the sublicense fields are copied, so those fields remain in
                        // the entry beside the recorded error.
                        if (StringUtils.isBlank(instanceLicense.license)) {
                            throw new Exception("Instance license is undefined");
                        }

                        License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);
                        LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);

                        LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingStatus.status);

                        new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingStatus.status);

                        // get instance usage
                        LogicalInstance li = instancesService.getInternal(owner.getTenantId(), pli.id);
                        PhysicalInstance pi = physicalInstancesService.getPhysicalInstance(li);
                        if (pi == null) {
                            logger.info("Instance " + pli.id + "  is not provisioned, skipping");
                            throw new Exception("Instance is not provisioned, cannot fetch usage details");
                        } else if (pi.getLifecycleStage() != LifecycleStage.RUNNING) {
                            logger.info("Instance " + pli.id + "  is not running, skipping");

                            throw new Exception("Instance is not fully running, cannot fetch usage details");
                        } else {
                            logger.info("Instance " + pli.id + " has physical instance " + pi.getId() + " aws=" + pi.getAwsEC2InstanceId());

                            AgentCommand ac = new AgentCommand();
                            // The random suffix gives each command its own id.
                            ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                            ac.type = AgentCommandType.GET_USER_INFO;

                            // Enqueues the command with 30000 passed as the timeout argument, then
                            // blocks until the future holding the agent reply is final.
                            FutureResponse<JsonObject> initial = queueService.enqueueAndStartWaitWithTimeout(owner, pli.id, ac, 30000);
                            FutureResponse<JsonObject> finalResp = futureService.waitForFinalResponse(initial);

                            // Round-trips the JsonObject result through JSON text to bind it to
                            // UserInfoCommandResult. A null result means the agent sent no user
                            // info and is reported as an unsupported command for the instance's
                            // node type.
                            UserInfoCommandResult instanceUsers = JSON.parse(JSON.json(finalResp.result), UserInfoCommandResult.class);
                            if (instanceUsers == null) {
                                logger.info("Instance " + pli.id + " did not return licensing info");
                                throw new UnsupportedAgentCommandException(pli.dssNodeType); // return a different message for an instance that didn't support the command
                            }

                            instanceLicensingStatus.authorizationMatrix = instanceUsers.authorizationMatrix;

                            // we got usage info for an instance, update global view
                            List<String> userProfilesOnInstance = new ArrayList<>();
                            List<String> trialProfilesOnInstance = new ArrayList<>();
                            // Each reported user goes to exactly one side, trial or regular. The
                            // first matrix user with the same login gets the reported profile and
                            // last activity.
                            instanceUsers.userProfilesAndActivity.stream().forEach(iu -> {
                                if (iu.hasValidTrialToken) {
                                    List<String> iuProfiles = allTrialProfilesPerUser.get(iu.login);
                                    if (iuProfiles == null) {
                                        iuProfiles = new ArrayList<String>();
                                        allTrialProfilesPerUser.put(iu.login, iuProfiles);
                                    }
                                    iuProfiles.add(iu.userProfile);

                                    trialProfilesOnInstance.add(iu.userProfile);

                                    instanceLicensingStatus.authorizationMatrix.perUser.users.stream().filter(pu -> pu.login.equals(iu.login)).findFirst().ifPresent(matrixUser -> {
                                        matrixUser.profile = iu.userProfile;
                                        matrixUser.lastSessionActivity = iu.lastSessionActivity;
                                    });
                                } else {
                                    List<String> iuProfiles = allProfilesPerUser.get(iu.login);
                                    if (iuProfiles == null) {
                                        iuProfiles = new ArrayList<String>();
                                        allProfilesPerUser.put(iu.login, iuProfiles);
                                    }
                                    iuProfiles.add(iu.userProfile);

                                    userProfilesOnInstance.add(iu.userProfile);

                                    instanceLicensingStatus.authorizationMatrix.perUser.users.stream().filter(pu -> pu.login.equals(iu.login)).findFirst().ifPresent(matrixUser -> {
                                        matrixUser.profile = iu.userProfile;
                                        matrixUser.lastSessionActivity = iu.lastSessionActivity;
                                    });
                                }
                            });

                            // get the limitations status for that instance, with the profiles seen on it
                            LimitsStatusComputer lsc = new LimitsStatusComputer();
                            // Counts the instance's regular and trial profiles against its own
                            // licensed profiles and fallback profile, as left after the sublicense
                            // was applied.
                            instanceLicensingStatus.status.profileLimits = lsc.getLimitsStatus(instanceLicensingStatus.status.licensedProfiles.values(), instanceLicensingStatus.status.fallbackProfile, userProfilesOnInstance, trialProfilesOnInstance);
                        }
                    } catch (Exception e) {
                        logger.info("Failed to get data from instance " + pli.id, e);
                        // Any failure, including license parsing, marks usage data incomplete for
                        // the whole tenant.
                        ret.hasCompleteUsageData = false;
                        // These two message texts are taken as the sign of an agent too old for
                        // get_user_info. They are reported with the same unsupported-command error
                        // as a null reply.
                        if (StringUtils.contains(e.getMessage(), "local variable 'ret' referenced before assignment")
                            || StringUtils.contains(e.getMessage(), "Not Found: /dip/publicapi/admin/users-activity")) {
                            logger.info("Found the error message that indicates the agent is too old for the get_user_info command");
                            instanceLicensingStatus.error = new SerializedError(new UnsupportedAgentCommandException(pli.dssNodeType), false);
                        } else {
                            instanceLicensingStatus.error = new SerializedError(e, false);
                        }
                    }
                    logger.info("Done working on instance " + pli.id + " (" + pli.label + ")");
                }
            }

            logger.info("Computing global status");
            ret.globalStatus = new LicenseLimitsStatus();
            Tenant t = dbService.getThreadEM().find(Tenant.class, owner.getTenantId());
            assert(t != null);
            String globalLicense = t.getLicense();
            if (StringUtils.isBlank(globalLicense)) {
                // Throwing here fails the whole future and drops the per-instance results; the
                // summary method reports null in this case instead.
                throw new Exception("Global license is undefined");
            } else {
                License globalLicenseObj = JSON.parse(globalLicense, License.class);
                LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
                // The global licensed profiles are parsed before deduplication because
                // getHighestProfile ranks against them.
                LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);

                // for each user, keep a single profile
                List<String> dedupedGlobalProfiles = new ArrayList<>();

                // A user seen on several instances counts as one profile: the one
                // getHighestProfile picks from the collected list, given the global licensed
                // profiles and fallback. For example, alice with [profileA, profileB] adds one
                // entry, not two.
                for (Entry<String, List<String>> e : allProfilesPerUser.entrySet()) {
                    String highestProfileForUser = new LimitsStatusComputer().getHighestProfile(ret.globalStatus.licensedProfiles.values(), e.getValue(), ret.globalStatus.fallbackProfile);
                    logger.info("For user " + e.getKey() + " from source profiles " + JSON.json(e.getValue()) + " kept profile " + highestProfileForUser);
                    dedupedGlobalProfiles.add(highestProfileForUser);
                }

                List<String> dedupedTrialGlobalProfiles = new ArrayList<>();
                // Trial users are reduced the same way. A login that holds a trial on one instance
                // and a regular profile on another stays in both lists.
                for (Entry<String, List<String>> e : allTrialProfilesPerUser.entrySet()) {
                    String highestTrialProfileForUser = new LimitsStatusComputer().getHighestProfile(ret.globalStatus.licensedProfiles.values(), e.getValue(), ret.globalStatus.fallbackProfile);
                    logger.info("For user " + e.getKey() + " from trial source profiles " + JSON.json(e.getValue()) + " kept profile " + highestTrialProfileForUser);
                    dedupedTrialGlobalProfiles.add(highestTrialProfileForUser);
                }

                LimitsStatusComputer lsc = new LimitsStatusComputer();
                // Global limits count one profile per distinct login in each map, not the sum of
                // the per-instance counts.
                ret.globalStatus.profileLimits = lsc.getLimitsStatus(ret.globalStatus.licensedProfiles.values(), ret.globalStatus.fallbackProfile, dedupedGlobalProfiles, dedupedTrialGlobalProfiles);

            }

            return ret;
        }

        /**
         * No payload is attached to this future.
         */
        public FuturePayload getPayload() {
            return null;

        }
    }

    /**
     * Marks the status valid without any check. Content and sublicense are deep copies, so later
     * changes to the status leave the parsed License untouched. Missing properties become an empty
     * Params. community is true only when communityEdition is exactly the string true, so null
     * gives false.
     */
    private LicensingStatus buildLicensingStatus(License license) {
        LicensingStatus ls = new LicensingStatus();
        ls.valid = true;
        ls.licenseContent = (Content) JSON.deepCopy(license.content);
        if (license.sublicense != null) {
            ls.sublicense = (JsonObject) JSON.deepCopy(license.sublicense);
        }
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }
        ls.community = "true".equals(ls.licenseContent.communityEdition);

        return ls;
    }

    /**
     * Shared by the service and its inner thread class.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.licensing");
}
