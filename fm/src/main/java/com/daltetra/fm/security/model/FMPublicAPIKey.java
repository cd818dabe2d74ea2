/*
 * API key base carrying the owning tenant id, which its copy constructor copies after the
 * inherited fields.
 */
package com.daltetra.fm.security.model;

import com.daltetra.common.server.APIKeyBase;

public class FMPublicAPIKey extends APIKeyBase {
    public String tenantId;
    
    public FMPublicAPIKey() {
    }
    
    public FMPublicAPIKey(FMPublicAPIKey key) {
        super(key);
        this.tenantId = key.tenantId;
    }
    
    @Override
    public FMPublicAPIKey deepCopy() {
        return new FMPublicAPIKey(this);
    }
}
