/*
 * Tests a tenant's AWS credentials by first storing them on the tenant inside a read-write
 * transaction. It then makes one read-only EC2 call, DescribeVpcs, through a client built from
 * that tenant. The copy must come first because the client service reads the credentials from the
 * Tenant entity. A rejected call surfaces as an AWS SDK exception thrown out of testCredentials.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.AmazonEC2;
import com.daltetra.fm.cloud.CloudCredentialsTestServiceInterface;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.springframework.beans.factory.annotation.Autowired;

public class AWSCredentialsTestService implements CloudCredentialsTestServiceInterface {
	@Autowired
	private AWSClientService awsClientService;
	
	@Autowired
	private DatabaseAccessService dbService;
	
	@Override
	public void testCredentials(String tenantId, CloudCredentialsDTO credentials) {
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// The assert only runs when assertions are enabled. Otherwise a missing tenant fails
			// with NullPointerException on the first setter.
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
			assert(tenant != null);
			
			// Copy the credentials to test on the tenant
			tenant.setAwsAuthenticationMode(credentials.awsAuthenticationMode);
			tenant.setAwsAccessKeyId(credentials.awsAccessKeyId);
			tenant.setAwsSecretAccessKey(credentials.awsSecretAccessKey);
			tenant.setAwsIAMRoleARN(credentials.awsIAMRoleARN);
			tenant.setAwsIAMRoleExternalId(credentials.awsIAMRoleExternalId);
			
			// Save
			rwt.getThreadEM().persist(tenant);
			
			logger.info("Testing AWS credentials for tenant " + tenantId);
			
			// Test connection by performing a read operation with the configured client service
			AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(tenant);
			// The VPC list is discarded; only whether the call throws matters.
			ec2.describeVpcs();
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.test");
}
