/*
 * Unchecked exception that wraps a cloud error and reports the missing volume's id as its message
 * instead of the cause's.
 */
package com.daltetra.fm.cloud;

public class VolumeNotFoundException extends RuntimeException {
    public final String volumeId;

    public VolumeNotFoundException(String volumeId, RuntimeException e) {
        super(e);
        this.volumeId = volumeId;
    }

    @Override
    public String getMessage() {
        return "Volume not found: " + volumeId;
    }
}
