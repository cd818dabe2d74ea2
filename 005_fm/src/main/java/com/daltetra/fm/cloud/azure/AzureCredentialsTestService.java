/*
 * Checks Azure cloud account credentials by turning the submitted account DTO into a tenant-bound
 * entity and asking the Azure client service to generate an access token with it. A bad credential
 * shows up as the thrown exception.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudCredentialsTestServiceInterface;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.server.accounts.CloudAccountsService;

import org.springframework.beans.factory.annotation.Autowired;

public class AzureCredentialsTestService implements CloudCredentialsTestServiceInterface {

	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.test");
	
	@Autowired private AzureClientService azureClientService;
	@Autowired private CloudAccountsService cloudAccountsService;
	@Override
	public void testCredentials(Tenant tenant, CloudAccountDTO credentials, CloudCryptoService cloudCryptoService) throws Exception {
		CloudAccount cloudAccount = cloudAccountsService.toEntity(credentials, tenant);
		// Success means returning without an exception. Nothing from the token is kept or
		// returned.
		azureClientService.testGeneratingAnAccessToken(cloudAccount);
	} 

}
