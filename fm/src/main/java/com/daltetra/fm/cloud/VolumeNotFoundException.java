/*
 * Unchecked error carrying the missing volume id; getMessage always builds its text from that id,
 * not from the cause.
 */
package com.daltetra.fm.cloud;

public class VolumeNotFoundException extends RuntimeException {

    public final String volumeId;

    public VolumeNotFoundException(String volumeId, Throwable cause) {
        super(cause);

        this.volumeId = volumeId;
    }

    @Override
    public String getMessage() {
        return "Volume not found: " + volumeId;
    }

}
