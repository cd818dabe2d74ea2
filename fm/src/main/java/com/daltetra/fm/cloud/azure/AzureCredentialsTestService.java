/*
 * Checks Azure credentials by making Azure issue a token with them. One variant builds a cloud
 * account from the submitted DTO and asks the client service for an access token with it. The
 * other writes the environment, subscription and Azure tenant id onto the stored tenant inside a
 * read-write transaction, then generates a DSS token for that tenant.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudCredentialsTestServiceInterface;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.springframework.beans.factory.annotation.Autowired;

public class AzureCredentialsTestService implements CloudCredentialsTestServiceInterface {
    @Autowired
    private AzureClientService azureClientService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private CloudAccountsService cloudAccountsService;

    @Override
    public void testCredentials(Tenant tenant, CloudAccountDTO credentials, CloudCryptoService cloudCryptoService) throws Exception {
        // Failure to obtain a token surfaces as the exception thrown by
        // testGeneratingAnAccessToken.
        CloudAccount cloudAccount = cloudAccountsService.toEntity(credentials, tenant);
        azureClientService.testGeneratingAnAccessToken(cloudAccount);
    }

    @Override
    public void testCredentials(String tenantId, CloudCredentialsDTO credentials) throws Exception {
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            final Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            // The submitted values go onto the tenant object before the token request, so the
            // token is requested with the new settings.
            tenant.setAzureEnvironment(credentials.azureEnvironment);
            tenant.setAzureSubscription(credentials.azureSubscription);
            tenant.setAzureTenantId(credentials.azureTenantId);
            rwt.getThreadEM().persist(tenant);

            logger.info("Testing AZURE credentials for tenant " + tenantId);
            // Call Azure to check the credentials are ok; those calls fail otherwise
            azureClientService.generateDSSToken(tenant);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.test");
}
