/*
 * Lists the supported clouds, each with the names of its instance-images and static-data resource
 * files.
 */
package com.daltetra.fm.model.settings;

public enum Cloud {
    AWS("aws-instance-images.json", "aws-static-data.json"),
    AZURE("azure-instance-images.json", "azure-static-data.json"),
    GCP("gcp-instance-images.json", "gcp-static-data.json");

    /**
     * InstanceImagesSettingsRepository uses this name for the user, auto-updated and kit copies of
     * the catalogue.
     */
    public final String instanceImagesFilename;
    public final String staticDataFilename;

    Cloud(String instanceImagesFilename, String staticDataFilename) {
        this.instanceImagesFilename = instanceImagesFilename;
        this.staticDataFilename = staticDataFilename;
    }
}
