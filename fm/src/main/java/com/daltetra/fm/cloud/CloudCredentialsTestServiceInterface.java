package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.model.published.CloudCredentialsDTO;

/**
 * Implemented once per cloud provider and selected by CloudCredentialsTestService.
 */
public interface CloudCredentialsTestServiceInterface {

    /** Runs a simple dummy operation which must succeed to validate
     * credentials for the concerned tenant. Throws an exception if the test
     * fails.
     */
    void testCredentials(String tenantId, CloudCredentialsDTO credentialsDTO) throws Exception;

    /**
     * Same for the credentials of a cloud account of the tenant, which are not saved.
     */
    void testCredentials(Tenant tenant, CloudAccountDTO account, CloudCryptoService cloudCryptoService) throws Exception;

}
