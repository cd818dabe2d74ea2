/*
 * Settings of an instance settings template: label, description, setup actions and licence,
 * per-cloud SSH keys and startup or runtime identities, metadata-server restrictions, and how the
 * instance reaches the AWS API and where its AWS keys are kept. The three metadata-restriction
 * flags and gcpBlockProjectWideKeys all start as true, so a fresh DTO restricts access unless told
 * otherwise.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;

public class InstanceSettingsTemplateDTO {

    /**
     * Marked transient, so Java serialization skips it, unlike id.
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
     * Plain ints, so they read 0 until set.
     */
    public int nbInstances;
    public int nbInstancesProvisioned;
}
