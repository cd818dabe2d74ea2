package com.daltetra.fm.cloud;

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

}
