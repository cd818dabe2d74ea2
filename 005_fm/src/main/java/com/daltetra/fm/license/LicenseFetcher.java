/*
 * Fetches a tenant's license from the license server and stores it when it has changed, then asks
 * each provisioned instance of that tenant to refresh its license. fetchAndSaveForTenant signs a
 * request from the tenant's license token with LicenseRequestUtils and posts it. It compares the
 * answer with the stored license and, only on a difference, persists the tenant and enqueues one
 * UPDATE_LICENSE agent command per instance.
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

	public LicenseFetcher() {
		// The fields are not injected by construction, so the object wires itself from the Spring
		// context. A Spring context must exist before this constructor runs.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Target for the server's JSON reply; only the license text is read.
	 */
	static class ReturnedLicense {
		String license;
	}

	public void fetchAndSaveForTenant(Tenant tenant) throws IOException {
		String managerURL = DKUApp.getParams().getParam("dku.license.serverURL", "https://my.daltetra.com");
		try (InternalAPIClient apiClient = new NoAuthAPIClient(managerURL, false, FMApp.getFMSettingsUnsafe().proxySettings, 60000, 60000)) {
			logger.info("Fetching license for tenant " + tenant.getId());

			LicenseRequestUtils.LicenseRequest req = LicenseRequestUtils.buildRequest(tenant.getLicenseToken());

			ReturnedLicense newLicense = apiClient.postObject("/api/comm/managed/instance/license", ReturnedLicense.class, req);

			logger.info("Successfully got license for tenant " + tenant.getId());

			// A null license or an unchanged one leaves the database and the instances untouched.
			if (newLicense.license != null && !newLicense.license.equals(tenant.getLicense())) {
				logger.info("License has changed, saving the new license");
				try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
					tenant.setLicense(newLicense.license);
					rwt.getThreadEM().persist(tenant);
					rwt.commit();
				}
				// Runs only after the commit, so the new license is stored before any instance is
				// told to refresh.
				enqueueLicenseRefreshForAllTenantInstances(tenant.getId());
			}
		}
	}

	private void enqueueLicenseRefreshForAllTenantInstances(String tenantId) {
		// Reloads the tenant by id so that the query below can bind it as a parameter.
		Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
		logger.info("Enqueuing license refresh for all instances of tenant " + tenantId);
		for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
				"SELECT li from logicalinstance li where li.tenant=?1", t)) {
			logger.infoV("may enqueue license update for tenant=%s instnace=%s", t.getId(), li.getId());
			// An instance with no current physical instance has nothing to receive the command, so
			// it is skipped.
			if (li.getCurrentPhysicalInstance() == null) {
				logger.infoV("Instance is not provisioned, not doing it");
				continue;
			}

			InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
			// Each command gets its own id: "ac-" followed by a generated 8-character suffix.
			ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
			ac.type = InstanceAgentActionsQueueService.AgentCommandType.UPDATE_LICENSE;
			// The first argument is passed as null.
			instanceAgentActionsQueueService.enqueueCommand(null, tenantId, li.getId(), ac);
			logger.info("command enqueued");
		}

	}

	private static DKULogger logger = DKULogger.getLogger("dku.fm.license");
}
