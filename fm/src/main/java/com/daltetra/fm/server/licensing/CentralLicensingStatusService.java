/*
 * Builds a tenant-wide licensing report. For each logical instance it parses the instance's
 * license, applies its sublicense restrictions and derives the licensed profiles. It then does the
 * same for the tenant's global license. There are two paths: a synchronous summary that only reads
 * licenses, and a future thread that also asks each running instance's agent for its users and
 * profiles, collecting them per login across instances. The thread then keeps one highest profile
 * per login, separately for trial and non-trial users, and measures global usage against the
 * global license. A failure on one instance is recorded on that instance's row rather than ending
 * the report.
 */
package com.daltetra.fm.server.licensing;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthorizationMatrixBase;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.fm.futures.SimpleFMFutureThread;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.instances.UnsupportedAgentCommandException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CentralLicensingStatusService {

	@Autowired
	private FMFutureService futureService;

	@Autowired
	private InstanceAgentActionsQueueService queueService;

	@Autowired
	private InstancesCRUDService instancesCRUDService;
	
	@Autowired
	private DatabaseAccessService dbService;
	
	@Autowired
	private SublicenseCRUDService sublicensesCRUDService;
	
	@Autowired
	private PhysicalInstanceProvisioningService physicalInstancesService;
	
	@Autowired
    private InstanceService instanceService;
	
	/**
	 * Result shared by both paths. hasUsageData and hasCompleteUsageData stay false in the
	 * synchronous summary. The thread sets both to true and clears hasCompleteUsageData when any
	 * instance fails.
	 */
	public static class GlobalLicensingStatus {
		public boolean hasUsageData = false;
		public boolean hasCompleteUsageData = false;
		
		public List<InstanceLicensingStatus> perInstance = new ArrayList<>();
		public LimitsStatusComputer.LicenseLimitsStatus globalStatus;
		public List<SublicenseDTO> sublicenses = new ArrayList<>();
	}
	
	/**
	 * One report row per instance. error is only set by the thread path, and authorizationMatrix
	 * only when an agent answered.
	 */
	public static class InstanceLicensingStatus {
		String instanceId;
		String instanceLabel;
		boolean usesSublicense;
		String sublicenseId;
		String sublicenseLabel;
		SerializedError error;
		LimitsStatusComputer.LicenseLimitsStatus status;
		PerUserAuthorizationMatrix authorizationMatrix;
	}
	
	/**
	 * Reads licenses without contacting instances. An instance whose lookup or parsing throws, or
	 * whose license is blank, keeps its row with an empty status. A blank tenant license yields a
	 * null globalStatus.
	 */
	public GlobalLicensingStatus getGlobalLicensingSummary(String tenantId) {
		GlobalLicensingStatus ret = new GlobalLicensingStatus();
		ret.sublicenses = sublicensesCRUDService.list(tenantId);
		List<PublicLogicalInstance> instances = instanceService.list(tenantId);
		
		for (PublicLogicalInstance pli: instances) {
			InstanceLicensingStatus instanceLicensingSummary = new InstanceLicensingStatus();
			instanceLicensingSummary.instanceId = pli.id;
			instanceLicensingSummary.instanceLabel = pli.label;
			ret.perInstance.add(instanceLicensingSummary);
			
			// Set before the try so that a failing instance still reports a non-null, empty
			// status.
			instanceLicensingSummary.status = new LimitsStatusComputer.LicenseLimitsStatus();
			try {
				InstancesCRUDService.InstanceLicense instanceLicense = instancesCRUDService.getLicense(tenantId, pli.id);
				instanceLicensingSummary.usesSublicense = instanceLicense.usesSublicense;
				instanceLicensingSummary.sublicenseId = instanceLicense.sublicenseId;
				instanceLicensingSummary.sublicenseLabel = instanceLicense.sublicenseLabel;
				
				if (StringUtils.isNotBlank(instanceLicense.license)) {
					License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);
					LicenseStatusService.LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);
					LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingSummary.status);
					
					// Apply sublicense restrictions
					new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingSummary.status);
				}
			} catch (Exception e) {
				// Logged and otherwise ignored; unlike the thread path, no error is attached to
				// the row.
				logger.info("Failed to get data from instance " + pli.id, e);
			}
			
		}
		
		ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
		Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(t != null);

		String globalLicense = t.getLicense();
		if (StringUtils.isBlank(globalLicense)) {
			ret.globalStatus = null;
		} else {
			License globalLicenseObj = JSON.parse(globalLicense, License.class);
			LicenseStatusService.LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
			LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
		}
		
		return ret;
	}
	
	/**
	 * Full status with live usage, run through the future service. It reaches the outer service's
	 * beans through CentralLicensingStatusService.this and takes the tenant id from owner.
	 */
	class GlobalLicensingStatusThread extends SimpleFMFutureThread<GlobalLicensingStatus> {

		public GlobalLicensingStatusThread(DatabaseAccessService dbService, FMAuthCtx owner, String prefix) {
			super(dbService, owner, prefix);
		}

		@Override
		protected GlobalLicensingStatus compute() throws Exception {
			GlobalLicensingStatus ret = new GlobalLicensingStatus();
			// Both flags start true; the first instance that fails clears hasCompleteUsageData.
			ret.hasUsageData = true;
			ret.hasCompleteUsageData = true;

			List<PublicLogicalInstance> instances = CentralLicensingStatusService.this.instanceService.list(owner.getTenantId());
			ret.sublicenses = CentralLicensingStatusService.this.sublicensesCRUDService.list(owner.getTenantId());
			// Keyed by login across all instances, so a user present on several instances collects
			// several profiles, which are later reduced to the highest one.
			Map<String, List<String>> allProfilesPerUser = new HashMap<>();
			Map<String, List<String>> allTrialProfilesPerUser = new HashMap<>();
			
			// Progress counts one step per instance. The step is taken before the abort check, so
			// the instance at which an abort is seen still advances the counter.
			try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Fetching usage data from instances", instances.size(), FutureProgressState.StateUnit.NONE);) {
				for (PublicLogicalInstance pli: instances) {
					logger.info("Starting to work on instance " + pli.id + " (" + pli.label+")");
					FutureProgress.getState().increment(1);
					// An abort ends the loop. Rows already built are kept, instances not reached
					// get no row, and the global status is still computed from what was gathered.
					if (isAborted()) {
						logger.info("Usage fetch aborted, skipping remaining instances");
						break;
					}

					InstanceLicensingStatus instanceLicensingStatus = new InstanceLicensingStatus();
					instanceLicensingStatus.instanceId = pli.id;
					instanceLicensingStatus.instanceLabel = pli.label;
					ret.perInstance.add(instanceLicensingStatus);
					
					instanceLicensingStatus.status = new LimitsStatusComputer.LicenseLimitsStatus();
					
					try (FutureProgress.AutocloseableFutureProgressState fps2 = FutureProgress.pushAutoCloseableState("Fetching usage data from " + pli.label);) {
						InstancesCRUDService.InstanceLicense instanceLicense = CentralLicensingStatusService.this.instancesCRUDService.getLicense(owner.getTenantId(), pli.id);
						instanceLicensingStatus.usesSublicense = instanceLicense.usesSublicense;
						instanceLicensingStatus.sublicenseId = instanceLicense.sublicenseId;
						instanceLicensingStatus.sublicenseLabel = instanceLicense.sublicenseLabel;
						
						// Thrown so that the catch below records a blank license as an error on
						// this row, unlike the synchronous path, which leaves it silent.
						if (StringUtils.isBlank(instanceLicense.license)) {
							throw new Exception("Instance license is undefined");
						}
						
						License instanceLicenseObj = JSON.parse(instanceLicense.license, License.class);
						LicenseStatusService.LicensingStatus ls = buildLicensingStatus(instanceLicenseObj);
						LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingStatus.status);
						
						// Apply sublicense restrictions
						new SublicenseEnforcer(instanceLicenseObj.sublicense).restrict(instanceLicensingStatus.status);
						
						LogicalInstance li = CentralLicensingStatusService.this.instancesCRUDService.getInternal(owner.getTenantId(), pli.id);
						
						PhysicalInstance pi = CentralLicensingStatusService.this.physicalInstancesService.getPhysicalInstance(li);
						
						
						// Only RUNNING or DEPROVISIONING physical instances are queried. A missing
						// physical instance, or one at any other stage, becomes an error on the
						// row.
						if (pi == null) {
							logger.info("Instance " + pli.id + "  is not provisioned, skipping");
							throw new Exception("Instance is not provisioned, cannot fetch usage details");
						} else if ((pi.getLifecycleStage() == PhysicalInstance.LifecycleStage.RUNNING) || (pi.getLifecycleStage() == PhysicalInstance.LifecycleStage.DEPROVISIONING)) {
							logger.info("Instance " + pli.id + " has physical instance " + pi.getId() + " aws=" + pi.getAwsEC2InstanceId());
							
							InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
							// The random suffix gives each command its own id in the queue.
							ac.commandId = "ac-"+SecretKeyGenerator.generate(8);
							ac.type = InstanceAgentActionsQueueService.AgentCommandType.GET_USER_INFO;
							
							// Enqueues GET_USER_INFO for this instance with a 30000 timeout, then
							// blocks until the future service returns the final response.
							FutureResponse<JsonObject> initial = CentralLicensingStatusService.this.queueService.enqueueAndStartWaitWithTimeout(owner, pli.id, ac, 30000);
							FutureResponse<JsonObject> finalResp = CentralLicensingStatusService.this.futureService.waitForFinalResponse(initial);
							// Going through JSON maps the agent's generic JsonObject onto
							// UserInfoCommandResult. A null result means the agent returned
							// nothing usable and is reported as an unsupported command.
							UserInfoCommandResult instanceUsers = JSON.parse(JSON.json(finalResp.result), UserInfoCommandResult.class);
							
							if (instanceUsers == null) {
								logger.info("Instance " + pli.id + " did not return licensing info");
								throw new UnsupportedAgentCommandException(pli.dssNodeType);
							} 
							
							instanceLicensingStatus.authorizationMatrix = instanceUsers.authorizationMatrix; 
							List<String> userProfilesOnInstance = new ArrayList<>(); 
							List<String> trialProfilesOnInstance = new ArrayList<>();
							
							// Each reported user lands in either the trial bucket or the non-trial
							// bucket, both for this instance and in the cross-instance map. The
							// matching login in the authorization matrix gets its profile and last
							// activity filled in. Example: a login with hasValidTrialToken true
							// and profile P adds P under that login in allTrialProfilesPerUser and
							// to trialProfilesOnInstance.
							instanceUsers.userProfilesAndActivity.stream()
																 .forEach(iu -> {
																	 if (iu.hasValidTrialToken) {
																		 List<String> iuProfiles = allTrialProfilesPerUser.get(iu.login);
																		 if (iuProfiles == null) {
																			 iuProfiles = new ArrayList<>();
																			 allTrialProfilesPerUser.put(iu.login, iuProfiles);
																		 }
																		 
																		 iuProfiles.add(iu.userProfile);
																		 trialProfilesOnInstance.add(iu.userProfile);
																		 instanceLicensingStatus.authorizationMatrix.perUser.users.stream()
					    				                                 											              .filter(pu -> pu.login.equals(iu.login))
					    				                                 											              .findFirst()
					    				                                 											              .ifPresent( matrixUser -> { matrixUser.profile = iu.userProfile; matrixUser.lastSessionActivity = iu.lastSessionActivity; }); 
																	 } else {
																		 List<String> iuProfiles = allProfilesPerUser.get(iu.login);
																		 if (iuProfiles == null) {
																			 iuProfiles = new ArrayList<>();
																			 allProfilesPerUser.put(iu.login, iuProfiles);
																		 }
																		 
																		 iuProfiles.add(iu.userProfile);
																		 userProfilesOnInstance.add(iu.userProfile);
																		 
																		 instanceLicensingStatus.authorizationMatrix.perUser.users.stream()
			    				                                 											              .filter(pu -> pu.login.equals(iu.login))
			    				                                 											              .findFirst()
			    				                                 											              .ifPresent( matrixUser -> { matrixUser.profile = iu.userProfile; matrixUser.lastSessionActivity = iu.lastSessionActivity; }); 
																	 }
																 });
							
							// Per-instance usage counts every reported profile against this
							// instance's licensed profiles, after sublicense restriction, with no
							// reduction per login.
							LimitsStatusComputer lsc = new LimitsStatusComputer();
							instanceLicensingStatus.status.profileLimits = lsc.getLimitsStatus(instanceLicensingStatus.status.licensedProfiles.values(),
																							   instanceLicensingStatus.status.fallbackProfile, 
																							   userProfilesOnInstance, 
																							   trialProfilesOnInstance);
							
						} else {
							logger.info("Instance " + pli.id + "  is not running, skipping");
							throw new Exception("Instance is not fully running, cannot fetch usage details");
						}
						
					} catch (Exception e) {
						logger.info("Failed to get data from instance " + pli.id, e);
						ret.hasCompleteUsageData = false;
						// These two message fragments are taken as signs of an agent that does not
						// support the user info command. They are reported as an
						// UnsupportedAgentCommandException for the instance's node type instead of
						// the raw error.
						if (e.getMessage() != null
								&& (e.getMessage().contains("local variable 'ret' referenced before assignment")
								|| e.getMessage().contains("Not Found: /dip/publicapi/admin/users-activity"))) {
							logger.info("Found the error message that indicates the agent is too old for the get_user_info command");
							instanceLicensingStatus.error = new SerializedError(new UnsupportedAgentCommandException(pli.dssNodeType), false);
						} else {
							instanceLicensingStatus.error = new SerializedError(e, false);
						}
					}
					logger.info("Done working on instance " + pli.id + " (" + pli.label+")");
				}
			}
			
			logger.info("Computing global status");
			
			ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
			
			Tenant t = CentralLicensingStatusService.this.dbService.getThreadEM().find(Tenant.class, owner.getTenantId());
			assert(t != null);
			
			String globalLicense = t.getLicense();
			// Unlike the synchronous summary, a blank tenant license fails the whole future
			// instead of producing a null globalStatus.
			if (StringUtils.isBlank(globalLicense)) {
				throw new Exception("Global license is undefined");
			}
			
			License globalLicenseObj = JSON.parse(globalLicense, License.class);
			LicenseStatusService.LicensingStatus ls = buildLicensingStatus(globalLicenseObj);
			LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
			
			List<String> dedupedGlobalProfiles = new ArrayList<>();
			
			// Collapses each login's profiles from all instances into the single profile chosen by
			// getHighestProfile, so a user on several instances counts once. Example: profiles [A,
			// B] for one login, where B is chosen, add a single B.
			for (Map.Entry<String, List<String>> e: allProfilesPerUser.entrySet()) {
				String highestProfileForUser
						= new LimitsStatusComputer()
							  .getHighestProfile(ret.globalStatus.licensedProfiles.values(),
												 e.getValue(), 
												 ret.globalStatus.fallbackProfile);
				logger.info("For user "+e.getKey()+" from source profiles "+JSON.log(e.getValue())+" kept profile " + highestProfileForUser);
				dedupedGlobalProfiles.add(highestProfileForUser); 
			}
			
			List<String> dedupedTrialGlobalProfiles = new ArrayList<>();
			
			// Same reduction for trial users. A login that is trial on one instance and non-trial
			// on another is counted in both lists.
			for (Map.Entry<String, List<String>> e: allTrialProfilesPerUser.entrySet()) {
				String highestTrialProfileForUser
						= new LimitsStatusComputer()
							  .getHighestProfile(ret.globalStatus.licensedProfiles.values(), 
							  					 e.getValue(), 
							  					 ret.globalStatus.fallbackProfile);
				logger.info("For user "+e.getKey()+" from trial source profiles "+JSON.log(e.getValue())+" kept profile " + highestTrialProfileForUser);
				dedupedTrialGlobalProfiles.add(highestTrialProfileForUser); 
			}
			
			LimitsStatusComputer lsc = new LimitsStatusComputer();
			// Global usage is measured against the global license's licensed profiles and
			// fallback, not against any instance's.
			ret.globalStatus.profileLimits
				= lsc.getLimitsStatus(ret.globalStatus.licensedProfiles.values(),
									  ret.globalStatus.fallbackProfile, 
									  dedupedGlobalProfiles, 
									  dedupedTrialGlobalProfiles);
			
			return ret;
		}

		/**
		 * No payload is exposed while the future runs.
		 */
		public FuturePayload getPayload() {
			return null;
		}		
	}
	
	
	/**
	 * One user entry reported by an agent; hasValidTrialToken decides which bucket its profile
	 * goes into.
	 */
	static class GetAssignedUserProfilesCommandUser {
		String login;		
		String userProfile;
		String lastSessionActivity;
		boolean hasValidTrialToken;
	}
	
	/**
	 * Authorization matrix as returned by the agent. FMMatrixUser's profile and
	 * lastSessionActivity are overwritten during compute from the matching user entries.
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
	
	/**
	 * Shape that the agent's GET_USER_INFO response is parsed into.
	 */
	static class UserInfoCommandResult {
		PerUserAuthorizationMatrix authorizationMatrix;
		List<GetAssignedUserProfilesCommandUser> userProfilesAndActivity = new ArrayList<>();
	}
	
	/**
	 * Starts the thread with prefix "?" and 0L, and returns the future's response typed for
	 * GlobalLicensingStatus.
	 */
	public FutureResponse<GlobalLicensingStatus> getGlobalLicensingStatus(FMAuthCtx authCtx) throws Exception {		
		return futureService.runFuture(new GlobalLicensingStatusThread(dbService, authCtx, "?"), 0L, new TypeToken<FutureResponse<GlobalLicensingStatus>>(){});
    }
	
	/**
	 * Turns a stored license into the status object that LicenseLimitsParser reads. valid is set
	 * to true, the sublicense is only copied when present, and properties default to an empty
	 * Params. community is true only when communityEdition is exactly "true".
	 */
	private LicenseStatusService.LicensingStatus buildLicensingStatus(License license) {
		LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();
		ls.valid = true;
        ls.licenseContent = JSON.deepCopy(license.content); 
        if (license.sublicense != null) {
        	ls.sublicense = JSON.deepCopy(license.sublicense);
        }
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }
        ls.community = "true".equals(ls.licenseContent.communityEdition);
        return ls;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.licensing");
}
