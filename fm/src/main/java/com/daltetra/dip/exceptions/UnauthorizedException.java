/*
 * Security exception holding a type string fixed at construction and a JSON payload built up
 * through chained with calls.
 */
package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

public class UnauthorizedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    
    private final String type;
    
    JsonObject o = new JsonObject();
    /**
     * Returns this so calls chain, as in new UnauthorizedException(msg, type).with("k", true)
     * thrown directly; adding a key twice keeps only the last value.
     */
    public UnauthorizedException with(String key, String val) {
        o.addProperty(key, val);
        return this;
    }
    public UnauthorizedException with(String key, Number val) {
        o.addProperty(key, val);
        return this;
    }
    public UnauthorizedException with(String key, boolean val) {
        o.addProperty(key, val);
        return this;
    }

    public UnauthorizedException(String msg, String type) {
        super(msg);
        this.type = type;
    }
    
    public UnauthorizedException(String msg, String type, Throwable cause) {
        super(msg, cause);
        this.type = type;
    }

    public String getType() {
        return type;
    }
    
    public JsonObject getPayload() {
        return o;
    }
}
