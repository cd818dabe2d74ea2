/*
 * Checks GCP credentials by making one Compute instances list call for the configured zone;
 * success means the call returns without throwing. One overload builds a cloud account from a DTO
 * through CloudAccountsService. The other sets the project and service-account key on the tenant
 * entity inside a database transaction and builds the client from that tenant. Both use the FM
 * project from settings when the supplied project is blank.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.api.services.compute.Compute;
import com.daltetra.fm.cloud.CloudCredentialsTestServiceInterface;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GCPCredentialsTestService implements CloudCredentialsTestServiceInterface {

	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.test");
	
	@Autowired private DatabaseAccessService dbService;
	@Autowired private GCPClientService clientService;
	@Autowired private CloudAccountsService cloudAccountsService;

	/**
	 * Same check (listing the instances of the configured zone) with a cloud account built from the DTO.
	 */
	@Override
	public void testCredentials(Tenant tenant, CloudAccountDTO credentials, CloudCryptoService cloudCryptoService) throws Exception {
		CloudAccount cloudAccount = cloudAccountsService.toEntity(credentials, tenant);
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		// For example, a blank account project with settings project 'p1' lists the instances in
		// 'p1'.
		String projectId = StringUtils.defaultIfBlank(cloudAccount.getGcpProjectId(), settings.gcpSettings.projectId);
		clientService.getAPIClient(cloudAccount).instances().list(projectId, settings.gcpSettings.zone).execute();
	}
	
	/**
	 * The tenant is loaded inside a read-write transaction, and the supplied project and key are
	 * set on it before getAPIClient receives it.
	 */
	@Override
	public void testCredentials(String tenantId, CloudCredentialsDTO credentials) throws Exception {
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
			assert (tenant != null);
			tenant.setGcpProjectId(credentials.gcpProjectId);
			tenant.setGcpServiceAccountKey(credentials.gcpServiceAccountKey);
			// NB: we do not commit the change
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			String projectId = StringUtils.defaultIfBlank(tenant.getGcpProjectId(), settings.gcpSettings.projectId);
			String zone = settings.gcpSettings.zone;
			
			Compute apiClient = clientService.getAPIClient(tenant);
			// The returned list is thrown away; only whether execute throws matters.
			apiClient.instances().list(projectId, zone)
				.execute();
		}
	}
	
}
