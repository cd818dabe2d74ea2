/*
 * Pulls a tenant's license from the license server and, when it differs from the stored one, saves
 * it and asks the tenant's instances to refresh. fetchAndSaveForTenant signs the request from the
 * tenant's license token with LicenseRequestUtils and posts it. It then commits the new license in
 * a read-write transaction, and only after that calls enqueueLicenseRefreshForAllTenantInstances,
 * which queues one UPDATE_LICENSE command per logical instance.
 */
package com.daltetra.fm.license;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseFetcher {
	
	@Autowired
	private DatabaseAccessService dbService;
	@Autowired
	private InstanceAgentActionsQueueService instanceAgentActionsQueueService;
	
	/**
	 * Fields are injected through SpringUtils here, so an instance made with new gets its
	 * services; the Spring context must exist first.
	 */
	public LicenseFetcher() {
		SpringUtils.getInstance().autowire(this);
	}
	
	static class ReturnedLicense {
		String license;
	}
	
	public void fetchAndSaveForTenant(Tenant tenant) throws IOException {
        // The server URL comes from the dku.license.serverURL parameter, with a built-in default.
        final String managerURL = DKUApp.getParams().getParam("dku.license.serverURL", "https://license-server.example");
        // Both timeouts are 60000, and the client is closed when the try block ends.
        try (InternalAPIClient apiClient = new NoAuthAPIClient(managerURL, false, FMApp.getFMSettingsUnsafe().proxySettings, 60000, 60000)) {

	        logger.info("Fetching license for tenant " + tenant.getId());
	        
	        final LicenseRequestUtils.LicenseRequest request = LicenseRequestUtils.buildRequest(tenant.getLicenseToken());
	        final ReturnedLicense newLicense = apiClient.postObject("/api/comm/managed/instance/license", ReturnedLicense.class, request);
	        
	        logger.info("Successfully got license for tenant "+tenant.getId());
	        
	        // A null license, or one equal to the stored license, leads to no save and no
	        // commands.
	        if (newLicense.license != null && !newLicense.license.equals(tenant.getLicense())) {
		        logger.info("License has changed, saving the new license");
		        
		        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
		        	tenant.setLicense(newLicense.license);
		        	rwt.getThreadEM().persist(tenant);
		        	rwt.commit();
		        }
		
		        enqueueLicenseRefreshForAllTenantInstances(tenant.getId());
	        }
        }
	}

	private void enqueueLicenseRefreshForAllTenantInstances(String tenantId) {
		// The tenant is loaded again by id to serve as the query parameter.
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		logger.info("Enqueuing license refresh for all instances of tenant "+tenantId);
		for (LogicalInstance instance : dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant=?1", tenant)) {
			logger.infoV("may enqueue license update for tenant=%s instnace=%s", tenant.getId(), instance.getId());
			if (instance.getCurrentPhysicalInstance() == null) {
				logger.infoV("Instance is not provisioned, not doing it");
			}
			
			InstanceAgentActionsQueueService.AgentCommand command = new InstanceAgentActionsQueueService.AgentCommand();
			// Each command gets a fresh id made of ac- and SecretKeyGenerator.generate(8).
			command.commandId = "ac-" + SecretKeyGenerator.generate(8);
			command.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_LICENSE;
			
			instanceAgentActionsQueueService.enqueueCommand(null, tenantId, instance.getId(), command);
			logger.info("command enqueued");
		}
	}
	
    private static DKULogger logger = DKULogger.getLogger("dku.fm.license");

}
