/*
 * Security exception for a forbidden object, carrying a JSON payload object that getPayload hands
 * to callers.
 */
package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

public class ForbiddenObjectException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;


    JsonObject o = new JsonObject();

    public ForbiddenObjectException(String msg) {
        super(msg);
    }
    public JsonObject getPayload() {
        return o;
    }
 }
