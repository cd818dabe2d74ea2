package com.daltetra.fm.model.published;

import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;

/**
 * Describes an instance settings template: setup actions, license, SSH keys, identities and
 * per-cloud access settings, instance counts, and a port.
 */
public class InstanceSettingsTemplateDTO {
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient String forcedID;

    public String id;
    public String label;
    public String description;
    public SetupAction.SetupActionList setupActions;
    public String license;
    public String awsKeyPairName;
    public String azureSshKey;
    public String gcpSshKey;

    public String startupInstanceProfileArn;
    public String runtimeInstanceProfileArn;
    /**
     * The restrict flags for AWS, GCP and Azure, and gcpBlockProjectWideKeys, all default to true.
     */
    public boolean restrictAwsMetadataServerAccess = true;
    public String startupServiceAccount;
    public boolean restrictGcpMetadataServerAccess = true;
    public boolean gcpBlockProjectWideKeys = true;
    public String startupManagedIdentity;
    public String runtimeManagedIdentity;
    public boolean restrictAzureMetadataServerAccess = true;
    public InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAwsAPIAccessMode;
    public InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode;
    public String daltetraAwsAccessKeyId;
    public String daltetraAwsSecretAccessKey;
    public String daltetraAwsSecretAccessKeyAwsSecretName;

    /**
     * Both counts are primitive ints, so they are 0 when never set.
     */
    public int nbInstances;
    public int nbInstancesProvisioned;

    /**
     * A boxed Integer, so it may be null.
     */
    public Integer dssPort;
    public boolean storiesEnabled = false;
}
