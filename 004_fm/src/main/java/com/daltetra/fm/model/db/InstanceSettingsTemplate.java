package com.daltetra.fm.model.db;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/** Settings that are common to multiple instances */
@Entity(name = "instancesettingstemplate")
public class InstanceSettingsTemplate {
    /**
     * Assigned by the caller; there is no generated value, so the id must be set before
     * persisting.
     */
    @Id
    private String id; // id of template
    private String label; // nice name of this template
    @Column(columnDefinition = "text")
    private String description; // optional description of this template

    /**
     * Lazily fetched, so the tenant may only be reachable while the persistence session is open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Tenant tenant; // Tenant to which this template belongs
    @Column(columnDefinition = "text")
    public String license; // Daltetra license to put on the instance
    private boolean forSnapshot; // indicates if IST is for Snapshot import
    private String copiedFromId; // indicates the source IST id, if set
    /**
     * Setup actions to be run after installing the DIP.
     **/
    @Column(columnDefinition = "text")
    private String setupActions;
    /**
     * Optionaly, override the SSH public key that Azure will install on the VM.
     */
    @Column(columnDefinition = "text")
    private String azureSshKey;
    /**
     * Optionaly, override the SSH public key that GCP will install on the VM.
     */
    @Column(columnDefinition = "text")
    private String gcpSshKey;
    /** AWS Key pair name used for launching at startup new instances */
    private String awsKeyPairName;
    /** ARN of the instance profile to associate at boot of new instances */
    private String startupInstanceProfileArn;
    /** ARN of the instance profile to use at runtime of new instances */
    private String runtimeInstanceProfileArn;
    /** Name of the user-assigned managed identity to associate at boot of new instances */
    private String startupManagedIdentity;
    /** Name of the user-assigned managed identity to use at runtime of new instances */
    private String runtimeManagedIdentity;
    /** GCP service account used for installing new instances */
    private String startupServiceAccount;
    /** Whether we should prevent access to the AWS metadata server */
    private Boolean restrictAwsMetadataServerAccess;
    /** Whether we should prevent access to the GCP metadata server */
    private Boolean restrictGcpMetadataServerAccess;
    /** Whether we should block use of project-wide SSH keys */
    private Boolean gcpBlockProjectWideKeys;
    /** Whether we should block access to the Azure metadata server */
    private Boolean restrictAzureMetadataServerAccess;

    public String getStartupManagedIdentity() {
        return startupManagedIdentity;
    }

    public void setStartupManagedIdentity(String startupManagedIdentity) {
        this.startupManagedIdentity = startupManagedIdentity;
    }

    public String getRuntimeManagedIdentity() {
        return runtimeManagedIdentity;
    }

    public void setRuntimeManagedIdentity(String runtimeManagedIdentity) {
        this.runtimeManagedIdentity = runtimeManagedIdentity;
    }

    public String getStartupServiceAccount() {
        return startupServiceAccount;
    }

    public void setStartupServiceAccount(String startupServiceAccount) {
        this.startupServiceAccount = startupServiceAccount;
    }

    public String getCopiedFromId() {
        return copiedFromId;
    }

    public void setCopiedFromId(String copiedFromId) {
        this.copiedFromId = copiedFromId;
    }

    public enum DaltetraAWSAPIAccessMode {
        NONE, KEYPAIR
    }

    /**
     * Like the access mode, persisted by name, so constant names must stay stable once rows exist.
     */
    public enum DaltetraAWSKeypairStorageMode {
        NONE, INLINE_ENCRYPTED, AWS_SECRETS_MANAGER
    }

    /** Data format of certificate contents */
    public enum CertificateContentType {
        PKCS12, PEM
    }

    /**
     * Stored by constant name, so renaming NONE or KEYPAIR breaks existing rows, while reordering
     * the constants does not. New objects start at NONE, not null.
     */
    @Enumerated(EnumType.STRING)
    private InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAwsAPIAccessMode = InstanceSettingsTemplate.DaltetraAWSAPIAccessMode.NONE;
    /**
     * Used if mode == KEYPAIR. If set to INLINE_ENCRYPTED, the secret access key is stored encrypted in the
     * field daltetraAwsSecretAccessKey. If set to AWS_SECRETS_MANAGER, the AWS secrets manager secret name
     * is stored in the field daltetraAwsSecretAccessKeyAwsSecretName
     */
    @Enumerated(EnumType.STRING)
    private InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode = InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode.NONE;
    /**
     * Only relevant when the access mode is KEYPAIR.
     */
    private String daltetraAwsAccessKeyId;
    @Column(columnDefinition = "text")
    private String daltetraAwsSecretAccessKey;
    /**
     * Holds a secret name, not the key itself, when the storage mode is AWS_SECRETS_MANAGER.
     */
    private String daltetraAwsSecretAccessKeyAwsSecretName;

    /**
     * No-argument constructor required by JPA to instantiate entities when loading them.
     */
    public InstanceSettingsTemplate() {
    }

    /**
     * Returns a new, unsaved template with every persistent field except id copied, so the id
     * stays null until setId is called. Adding a field means adding it here and deciding whether
     * sameAs should compare it.
     */
    public InstanceSettingsTemplate copyWithoutId() {
        InstanceSettingsTemplate newIST = new InstanceSettingsTemplate();
        newIST.label = getLabel();
        newIST.description = getDescription();
        // The copy shares the same Tenant reference; with lazy fetching this may be a proxy that
        // is not yet loaded.
        newIST.tenant = getTenant();
        newIST.license = getLicense();
        newIST.forSnapshot = isForSnapshot();
        // Carries over the source's own copiedFromId value; the source's id is not written here.
        newIST.copiedFromId = getCopiedFromId();
        newIST.setupActions = getSetupActions();
        newIST.awsKeyPairName = getAwsKeyPairName();
        newIST.azureSshKey = getAzureSshKey();
        newIST.gcpSshKey = getGcpSshKey();
        newIST.startupInstanceProfileArn = getStartupInstanceProfileArn();
        newIST.runtimeInstanceProfileArn = getRuntimeInstanceProfileArn();
        newIST.startupManagedIdentity = getStartupManagedIdentity();
        newIST.runtimeManagedIdentity = getRuntimeManagedIdentity();
        newIST.startupServiceAccount = getStartupServiceAccount();
        // Copies the raw Boolean fields instead of calling the is... getters, so an unset (null)
        // flag stays null in the copy instead of becoming false.
        newIST.restrictAwsMetadataServerAccess = restrictAwsMetadataServerAccess;
        newIST.restrictGcpMetadataServerAccess = restrictGcpMetadataServerAccess;
        newIST.gcpBlockProjectWideKeys = gcpBlockProjectWideKeys;
        newIST.restrictAzureMetadataServerAccess = restrictAzureMetadataServerAccess;
        newIST.daltetraAwsAPIAccessMode = getDaltetraAWSAPIAccessMode();
        newIST.daltetraAwsKeypairStorageMode = getDaltetraAwsKeypairStorageMode();
        newIST.daltetraAwsAccessKeyId = getDaltetraAwsAccessKeyId();
        // The secret access key, the key id and the secret name are copied as stored.
        newIST.daltetraAwsSecretAccessKey = getDaltetraAwsSecretAccessKey();
        newIST.daltetraAwsSecretAccessKeyAwsSecretName = getDaltetraAwsSecretAccessKeyAwsSecretName();
        return newIST;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSetupActions() {
        return setupActions;
    }

    public void setSetupActions(String setupActions) {
        this.setupActions = setupActions;
    }

    public String getAzureSshKey() {
        return azureSshKey;
    }

    public void setAzureSshKey(String azureSshKey) {
        this.azureSshKey = azureSshKey;
    }

    public String getGcpSshKey() {
        return gcpSshKey;
    }

    public void setGcpSshKey(String gcpSshKey) {
        this.gcpSshKey = gcpSshKey;
    }

    /**
     * A primitive field, so it defaults to false and is never null.
     */
    public boolean isForSnapshot() {
        return forSnapshot;
    }

    public void setForSnapshot(boolean forSnapshot) {
        this.forSnapshot = forSnapshot;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getAwsKeyPairName() {
        return awsKeyPairName;
    }

    public void setAwsKeyPairName(String awsKeyPairName) {
        this.awsKeyPairName = awsKeyPairName;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getRuntimeInstanceProfileArn() {
        return runtimeInstanceProfileArn;
    }

    public void setRuntimeInstanceProfileArn(String runtimeInstanceProfileArn) {
        this.runtimeInstanceProfileArn = runtimeInstanceProfileArn;
    }

    public String getStartupInstanceProfileArn() {
        return startupInstanceProfileArn;
    }

    public void setStartupInstanceProfileArn(String startupInstanceProfileArn) {
        this.startupInstanceProfileArn = startupInstanceProfileArn;
    }

    /**
     * A null flag, from a new object or an older row without the column, reads as false.
     */
    public boolean isRestrictAwsMetadataServerAccess() {
        return restrictAwsMetadataServerAccess != null && restrictAwsMetadataServerAccess;
    }

    /**
     * Takes a primitive, so once set the flag can no longer go back to null through this setter.
     */
    public void setRestrictAwsMetadataServerAccess(boolean restrictAwsMetadataServerAccess) {
        this.restrictAwsMetadataServerAccess = restrictAwsMetadataServerAccess;
    }

    public boolean isRestrictGcpMetadataServerAccess() {
        return restrictGcpMetadataServerAccess != null && restrictGcpMetadataServerAccess;
    }

    public void setRestrictGcpMetadataServerAccess(boolean restrictGcpMetadataServerAccess) {
        this.restrictGcpMetadataServerAccess = restrictGcpMetadataServerAccess;
    }

    public boolean isGcpBlockProjectWideKeys() {
        return gcpBlockProjectWideKeys != null && gcpBlockProjectWideKeys;
    }

    public void setGcpBlockProjectWideKeys(boolean gcpBlockProjectWideKeys) {
        this.gcpBlockProjectWideKeys = gcpBlockProjectWideKeys;
    }

    public boolean isRestrictAzureMetadataServerAccess() {
        return restrictAzureMetadataServerAccess != null && restrictAzureMetadataServerAccess;
    }

    public void setRestrictAzureMetadataServerAccess(boolean restrictAzureMetadataServerAccess) {
        this.restrictAzureMetadataServerAccess = restrictAzureMetadataServerAccess;
    }

    /**
     * The field is named daltetraAwsAPIAccessMode, but the accessors use DaltetraAWSAPIAccessMode
     * casing.
     */
    public InstanceSettingsTemplate.DaltetraAWSAPIAccessMode getDaltetraAWSAPIAccessMode() {
        return daltetraAwsAPIAccessMode;
    }

    public void setDaltetraAWSAPIAccessMode(InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAWSAPIAccessMode) {
        this.daltetraAwsAPIAccessMode = daltetraAWSAPIAccessMode;
    }

    public InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode getDaltetraAwsKeypairStorageMode() {
        return daltetraAwsKeypairStorageMode;
    }

    public void setDaltetraAwsKeypairStorageMode(InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode) {
        this.daltetraAwsKeypairStorageMode = daltetraAwsKeypairStorageMode;
    }

	public String getDaltetraAwsAccessKeyId() {
		return daltetraAwsAccessKeyId;
	}

	public void setDaltetraAwsAccessKeyId(String daltetraAwsAccessKeyId) {
		this.daltetraAwsAccessKeyId = daltetraAwsAccessKeyId;
	}

	public String getDaltetraAwsSecretAccessKey() {
		return daltetraAwsSecretAccessKey;
	}

	public void setDaltetraAwsSecretAccessKey(String daltetraAwsSecretAccessKey) {
		this.daltetraAwsSecretAccessKey = daltetraAwsSecretAccessKey;
	}

	public String getDaltetraAwsSecretAccessKeyAwsSecretName() {
		return daltetraAwsSecretAccessKeyAwsSecretName;
	}

	public void setDaltetraAwsSecretAccessKeyAwsSecretName(String daltetraAwsSecretAccessKeyAwsSecretName) {
		this.daltetraAwsSecretAccessKeyAwsSecretName = daltetraAwsSecretAccessKeyAwsSecretName;
	}

	/** Indicates if the 2 objects have the same license, setup actions, keys, identities and AWS API access settings */
    public boolean sameAs(InstanceSettingsTemplate other) {
        // Null-safe: a null other returns false, and fields null on both sides count as equal. Id,
        // label, description, tenant, forSnapshot, copiedFromId and the four metadata-access and
        // project-wide-key flags are not compared, so two templates that differ only in those are
        // the same.
        return other != null
                && Objects.equals(getLicense(), other.getLicense())
                && Objects.equals(getSetupActions(), other.getSetupActions())
                && Objects.equals(getAzureSshKey(), other.getAzureSshKey())
                && Objects.equals(getGcpSshKey(), other.getGcpSshKey())
                && Objects.equals(getAwsKeyPairName(), other.getAwsKeyPairName())
                && Objects.equals(getStartupInstanceProfileArn(), other.getStartupInstanceProfileArn())
                && Objects.equals(getRuntimeInstanceProfileArn(), other.getRuntimeInstanceProfileArn())
                && Objects.equals(getRuntimeManagedIdentity(), other.getRuntimeManagedIdentity())
                && Objects.equals(getStartupManagedIdentity(), other.getStartupManagedIdentity())
                && Objects.equals(getStartupServiceAccount(), other.getStartupServiceAccount())
                && getDaltetraAWSAPIAccessMode() == other.getDaltetraAWSAPIAccessMode()
                && getDaltetraAwsKeypairStorageMode() == other.getDaltetraAwsKeypairStorageMode()
                && Objects.equals(getDaltetraAwsAccessKeyId(), other.getDaltetraAwsAccessKeyId())
                && Objects.equals(getDaltetraAwsSecretAccessKey(), other.getDaltetraAwsSecretAccessKey())
                && Objects.equals(getDaltetraAwsSecretAccessKeyAwsSecretName(), other.getDaltetraAwsSecretAccessKeyAwsSecretName());
    }
}
