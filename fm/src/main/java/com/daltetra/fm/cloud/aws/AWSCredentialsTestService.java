/*
 * Checks AWS credentials by building an EC2 client with them through AWSClientService, so bad
 * credentials surface as exceptions from the STS exchange or the EC2 call. The first overload
 * converts a DTO into an account entity and only builds the client. The second overload copies the
 * given credentials onto the tenant's virtual cloud account inside a read-write transaction, then
 * sends a describeVpcs request.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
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

public class AWSCredentialsTestService implements CloudCredentialsTestServiceInterface {

	@Override
    public void testCredentials(final Tenant tenant, final CloudAccountDTO credentials, final CloudCryptoService cloudCryptoService) {
		CloudAccountsService cloudAccountsService = SpringUtils.getBean(CloudAccountsService.class);
		CloudAccount cloudAccount = cloudAccountsService.toEntity(credentials, tenant);

		FMSettings settings = FMApp.getFMSettingsUnsafe();
		AWSClientService awsClientService = SpringUtils.getBean(AWSClientService.class);
		// No EC2 request is sent; for key-pair or role authentication, the STS exchange during the
		// build is what fails. A client already cached for an equal Account is returned without
		// any new STS call.
		awsClientService.getEC2Client(AWSUtils.buildAWSAccount(cloudAccount, settings.awsSettings.regionId, cloudCryptoService));
	}

	/**
	 * Tests credentials given for the tenant's own account, without saving them: one read-only EC2
	 * call made with them.
	 */
	@Override
	public void testCredentials(String tenantId, CloudCredentialsDTO credentials) {
		DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			CloudAccount cloudAccount = tenant.getVirtualCloudAccount(settings);
			// All five fields are overwritten from the DTO, nulls included, so stored values are
			// never mixed with the ones being tested.
			cloudAccount.setAwsAuthenticationMode(credentials.awsAuthenticationMode);
			cloudAccount.setAwsAccessKeyId(credentials.awsAccessKeyId);
			cloudAccount.setAwsSecretAccessKey(credentials.awsSecretAccessKey);
			cloudAccount.setAwsIAMRoleARN(credentials.awsIAMRoleARN);
			cloudAccount.setAwsIAMRoleExternalId(credentials.awsIAMRoleExternalId);
			logger.info("Testing AWS credentials for tenant " + tenantId);
			// describeVpcs forces a real EC2 call, so EC2 access is tested as well as the STS
			// exchange.
			SpringUtils.getBean(AWSClientService.class).getEC2Client(AWSUtils.buildAWSAccount(cloudAccount,
					settings.awsSettings.regionId, SpringUtils.getBean(CloudCryptoService.class))).describeVpcs();
		}
	}

	private static DKULogger logger  = DKULogger.getLogger("dku.fm.cloud.aws.test");
}
