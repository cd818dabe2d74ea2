/*
 * API key whose permissions and two free-form JSON property sets are set per key, with a deep copy
 * that duplicates all of them.
 */
package com.daltetra.fm.security.model;

import com.google.gson.JsonObject;

public class ConfigurableFMPublicAPIKey extends FMPublicAPIKey {
    /**
     * Initialized non-null so the copy constructor can deep-copy a key built with the no-argument
     * constructor.
     */
    public Permissions permissions = new Permissions();
    public JsonObject adminProperties = new JsonObject();
    public JsonObject userProperties = new JsonObject();

    public ConfigurableFMPublicAPIKey() {
    }
    
    public ConfigurableFMPublicAPIKey(ConfigurableFMPublicAPIKey key) {
        super(key);
        this.permissions = key.permissions.deepCopy();
        this.adminProperties = key.adminProperties.deepCopy();
        this.userProperties = key.userProperties.deepCopy();
    }
    
    @Override
    public ConfigurableFMPublicAPIKey deepCopy() {
        return new ConfigurableFMPublicAPIKey(this);
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return key;
    }
}
