package com.daltetra.fm.model.settings;

/**
 * Subset of FMSettings that are bound to be replaced at install/update time
 */
public class FMUserDataSettings {
    /**
     * Same fields as the transient ones in FMSettings. Adding one here means adding it there too.
     */
    public DatabaseSettings databaseSettings = new DatabaseSettings();
    public Cloud cloud;
    public AWSSettings awsSettings;
    public AzureSettings azureSettings;
    public GCPSettings gcpSettings;
    public String instanceVisibleURL;
}
