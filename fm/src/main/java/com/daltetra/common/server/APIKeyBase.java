/*
 * Plain API key record with a field-by-field copy constructor.
 */
package com.daltetra.common.server;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class APIKeyBase {
    public String id;
    public String key;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;

    public String getKey() {
        return key;
    }

    public APIKeyBase() {
    }

    public APIKeyBase(APIKeyBase apiKeyBase) {
        this.id = apiKeyBase.id;
        this.key = apiKeyBase.key;
        this.label = apiKeyBase.label;
        this.description = apiKeyBase.description;
        this.createdOn = apiKeyBase.createdOn;
        this.createdBy = apiKeyBase.createdBy;
    }

    /**
     * Every field is a String or a long, so the field-wise copy shares no mutable state with the
     * source.
     */
    public APIKeyBase deepCopy() {
        return new APIKeyBase(this);
    }
}
