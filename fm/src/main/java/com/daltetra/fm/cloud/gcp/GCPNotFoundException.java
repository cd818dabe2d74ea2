/*
 * A separate GCPException subtype that passes its code and message straight to the parent
 * constructor.
 */
package com.daltetra.fm.cloud.gcp;

public class GCPNotFoundException extends GCPException {

    private static final long serialVersionUID = 45613803772L;

    public GCPNotFoundException(int code, String message) {
        super(code, message);
    }
}
