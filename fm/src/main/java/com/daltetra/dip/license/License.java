/*
 * Licence data held in plain public fields, shaped for Gson.
 */
package com.daltetra.dip.license;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * A licence as issued: its content, the issuer's signature over that content (see
 * LicenseUtils.verify), and an optional sublicense that narrows it.
 */
public class License {
    /**
     * Only this object is serialized and checked by verify, so the sublicense can change without
     * affecting the signature check.
     */
    public Content content;
    /** Base64 signature of the content by the licence issuer */
    public String signature;
    public JsonObject sublicense;

    public static class Content {
        public Licensee licensee;
        /** yyyyMMdd */
        public String expiresOn;
        public String instanceId;
        public String communityEdition;
        /** Host names the licence is locked to; null when not node-locked */
        public List<String> allowedNodes;
        /**
         * These are part of the signed content, so any property change needs a new signature.
         */
        public Map<String, String> properties;
    }

    public static class Licensee {
        public String email;
    }
}
