package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudCredentialsTestServiceInterface;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;

/**
 * Checks cloud account credentials by building an EC2 client for them.
 */
public class AWSCredentialsTestService implements CloudCredentialsTestServiceInterface {

	@Override
    public void testCredentials(final Tenant tenant, final CloudAccountDTO credentials, final CloudCryptoService cloudCryptoService) {
		CloudAccountsService cloudAccountsService = SpringUtils.getBean(CloudAccountsService.class);
		CloudAccount cloudAccount = cloudAccountsService.toEntity(credentials, tenant);

		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AWSClientService awsClientService = SpringUtils.getBean(AWSClientService.class);
		// Building the client triggers the STS exchange, so invalid credentials throw here.
		// Account id, region and client are otherwise unused, and the client stays cached.
		awsClientService.getEC2Client(AWSUtils.buildAWSAccount(cloudAccount, settings.awsSettings.regionId, cloudCryptoService));
	}

	private static DKULogger logger  = DKULogger.getLogger("dku.fm.cloud.aws.test");
}
