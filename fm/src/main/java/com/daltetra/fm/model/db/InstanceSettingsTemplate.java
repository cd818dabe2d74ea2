/*
 * Holds one tenant's reusable settings for creating instances: license, setup actions, SSH keys,
 * cloud identities, metadata-server restrictions and the AWS API access key settings.
 * copyWithoutId gives a new unsaved copy with no id, and sameAs tells whether two templates hold
 * the same settings content. Both go through the getters rather than the fields, so a null flag is
 * read as false and a null stories flag as false. Once a copy is made, sameAs(copy) is true even
 * when the source had null flags.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.model.dbconverters.InstanceSettingsTemplateDaltetraAWSAPIAccessModeConverter;
import com.daltetra.fm.model.dbconverters.InstanceSettingsTemplateDaltetraAWSKeypairStorageModeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

@Entity(name = "instancesettingstemplate")
public class InstanceSettingsTemplate {
    /**
     * The id is a plain String with no generator, so the caller has to assign it before
     * persisting.
     */
    @Id
    private String id;
    private String label;
    @Column(columnDefinition="text")
    private String description;

    /**
     * copyWithoutId passes this reference on as is, so a copy points at the same Tenant object and
     * is not given a copy of it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Tenant tenant;

    /**
     * The license is public and stored as unbounded text; sameAs compares it by value.
     */
    @Column(columnDefinition="text")
    public String license;

    // Adding a default at the entity level to avoid null values
    public Integer dssPort = 10000;

    /**
     * This stays null until a value is set or loaded. getStoriesEnabled maps null to false, and
     * setStoriesEnabled takes a primitive, so it can't put null back.
     */
    private Boolean storiesEnabled;

    // Set to true if those settings are used to create a snapshot
    private boolean forSnapshot;
    // Id of the template copied to create this one
    private String  copiedFromId;

    /**
     * The setup actions are kept as one unbounded text value and compared by string equality in
     * sameAs.
     */
    @Column(columnDefinition = "text")
    private String  setupActions;
    @Column(columnDefinition = "text")
    private String  azureSshKey;
    @Column(columnDefinition = "text")
    private String  gcpSshKey;
    private String  awsKeyPairName;
    private String  startupInstanceProfileArn;
    private String  runtimeInstanceProfileArn;
    private String startupManagedIdentity;
    private String runtimeManagedIdentity;
    private String startupServiceAccount;

    // null is considered a "false"
    private Boolean restrictAwsMetadataServerAccess;
    /**
     * Like the AWS flag above, each of these is read through an is-getter that maps null to false.
     * Each setter takes a primitive, so a field only holds null if it was never set or was loaded
     * as null.
     */
    private Boolean restrictGcpMetadataServerAccess;
    private Boolean gcpBlockProjectWideKeys;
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
    
    /**
     * Stored through the converter named on daltetraAwsAPIAccessMode. New objects start at NONE,
     * and sameAs compares the value by identity.
     */
    public enum DaltetraAWSAPIAccessMode {
        NONE,
        KEYPAIR,
    }

    /**
     * AWS_SECRETS_MANAGER goes with daltetraAwsSecretAccessKeyAwsSecretName, which names the
     * secret. New objects start at NONE.
     */
    public enum DaltetraAWSKeypairStorageMode {
        NONE,
        INLINE_ENCRYPTED,
        AWS_SECRETS_MANAGER,
    }
    
    public enum CertificateContentType {
        PKCS12,
        PEM,
    }
    
    /**
     * The setter accepts null, which replaces this default. sameAs compares with ==, so two null
     * modes count as equal.
     */
    @Convert(converter = InstanceSettingsTemplateDaltetraAWSAPIAccessModeConverter.class)
    private DaltetraAWSAPIAccessMode   daltetraAwsAPIAccessMode   = DaltetraAWSAPIAccessMode.NONE;
    @Convert(converter = InstanceSettingsTemplateDaltetraAWSKeypairStorageModeConverter.class)
    private DaltetraAWSKeypairStorageMode   daltetraAwsKeypairStorageMode         = DaltetraAWSKeypairStorageMode.NONE;
    private String                    daltetraAwsAccessKeyId;
    /**
     * The secret access key is stored as text in this row. It is carried over by copyWithoutId and
     * compared by sameAs like any other field.
     */
    @Column(columnDefinition="text")
    private String                    daltetraAwsSecretAccessKey;
    // Name of the AWS secret that stores the AWS API secret access key
    private String                    daltetraAwsSecretAccessKeyAwsSecretName;

    /**
     * Builds a new unsaved template with every field of this one except id, which is left null for
     * the caller to set. The copy is made through the getters. If restrictAwsMetadataServerAccess
     * is null here, the copy gets Boolean.FALSE, because isRestrictAwsMetadataServerAccess returns
     * false and autoboxes it.
     */
    public InstanceSettingsTemplate copyWithoutId() {
        InstanceSettingsTemplate newIST = new InstanceSettingsTemplate();
        newIST.label = this.getLabel();
        newIST.description = this.getDescription();
        // This shares the same Tenant instance with the source.
        newIST.tenant = this.getTenant();
        newIST.license = this.getLicense();
        newIST.forSnapshot = this.isForSnapshot();
        newIST.copiedFromId = this.getCopiedFromId();
        newIST.setupActions = this.getSetupActions();
        newIST.awsKeyPairName = this.getAwsKeyPairName();
        newIST.azureSshKey = this.getAzureSshKey();
        newIST.gcpSshKey = this.getGcpSshKey();
        newIST.startupInstanceProfileArn = this.getStartupInstanceProfileArn();
        newIST.runtimeInstanceProfileArn = this.getRuntimeInstanceProfileArn();
        newIST.startupManagedIdentity = this.getStartupManagedIdentity();
        newIST.runtimeManagedIdentity = this.getRuntimeManagedIdentity();
        newIST.startupServiceAccount = this.getStartupServiceAccount();
        newIST.daltetraAwsAPIAccessMode = this.getDaltetraAWSAPIAccessMode();
        newIST.daltetraAwsKeypairStorageMode = this.getDaltetraAwsKeypairStorageMode();
        newIST.daltetraAwsAccessKeyId = this.getDaltetraAwsAccessKeyId();
        newIST.daltetraAwsSecretAccessKey = this.getDaltetraAwsSecretAccessKey();
        newIST.daltetraAwsSecretAccessKeyAwsSecretName = this.getDaltetraAwsSecretAccessKeyAwsSecretName();
        // dssPort starts at 10000 in the new object and is then overwritten by the source's value.
        // If the source's setDssPort(null) was called, the copy's port is null and not 10000.
        newIST.dssPort = this.getDssPort();
        // These four getters return primitives, so the copy's flags are never null even when the
        // source's are.
        newIST.restrictAwsMetadataServerAccess = this.isRestrictAwsMetadataServerAccess();
        newIST.restrictGcpMetadataServerAccess = this.isRestrictGcpMetadataServerAccess();
        newIST.gcpBlockProjectWideKeys = this.isGcpBlockProjectWideKeys();
        newIST.restrictAzureMetadataServerAccess = this.isRestrictAzureMetadataServerAccess();
        // getStoriesEnabled never returns null, so the copy's storiesEnabled is always TRUE or
        // FALSE.
        newIST.storiesEnabled = this.getStoriesEnabled();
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
     * This is a primitive, so it defaults to false. Neither it nor copiedFromId is part of sameAs.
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
     * Guards against null before unboxing, so a never-set flag gives false where a
     * NullPointerException would otherwise be thrown.
     */
    public boolean isRestrictAwsMetadataServerAccess() {
        return restrictAwsMetadataServerAccess != null && restrictAwsMetadataServerAccess;
    }

    /**
     * A primitive parameter means this setter can only store TRUE or FALSE, never null.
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

    public DaltetraAWSAPIAccessMode getDaltetraAWSAPIAccessMode() {
        return daltetraAwsAPIAccessMode;
    }
    
    /**
     * null is accepted here. Callers comparing the mode then see null, not NONE.
     */
    public void setDaltetraAWSAPIAccessMode(DaltetraAWSAPIAccessMode daltetraAWSAPIAccessMode) {
        this.daltetraAwsAPIAccessMode = daltetraAWSAPIAccessMode;
    }
    
    public DaltetraAWSKeypairStorageMode getDaltetraAwsKeypairStorageMode() {
        return daltetraAwsKeypairStorageMode;
    }
    
    public void setDaltetraAwsKeypairStorageMode(DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode) {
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

    /**
     * The 10000 initializer only covers newly built objects. Field access replaces it with the
     * stored value when a row is loaded, and setDssPort(null) also leaves null here.
     */
    public Integer getDssPort() {
        return dssPort;
    }

    public void setDssPort(Integer dssPort) {
        this.dssPort = dssPort;
    }

    /**
     * The declared type is Boolean, but the value is never null: a null field yields false.
     */
    public Boolean getStoriesEnabled() {
        return storiesEnabled != null && storiesEnabled;
    }

    /**
     * Takes a primitive, so storiesEnabled cannot be reset to null through this setter.
     */
    public void setStoriesEnabled(boolean storiesEnabled) {
        this.storiesEnabled = storiesEnabled;
    }

    /**
     * Returns false for a null argument. It compares only the settings content: id, label,
     * description, tenant, forSnapshot and copiedFromId are not checked. Flags are compared
     * through their getters, so a template with a null restrictGcpMetadataServerAccess matches one
     * holding false. dssPort is compared with Objects.equals, so null vs 10000 does not match.
     */
    public boolean sameAs(InstanceSettingsTemplate other) {
        return other != null
                && Objects.equals(this.getLicense(), other.getLicense())
                && Objects.equals(this.getSetupActions(), other.getSetupActions())
                && Objects.equals(this.getAzureSshKey(), other.getAzureSshKey())
                && Objects.equals(this.getGcpSshKey(), other.getGcpSshKey())
                && Objects.equals(this.getAwsKeyPairName(), other.getAwsKeyPairName())
                && Objects.equals(this.getStartupInstanceProfileArn(), other.getStartupInstanceProfileArn())
                && Objects.equals(this.getRuntimeInstanceProfileArn(), other.getRuntimeInstanceProfileArn())
                && Objects.equals(this.getRuntimeManagedIdentity(), other.getRuntimeManagedIdentity())
                && Objects.equals(this.getStartupManagedIdentity(), other.getStartupManagedIdentity())
                && Objects.equals(this.getStartupServiceAccount(), other.getStartupServiceAccount())
                && this.getDaltetraAWSAPIAccessMode() == other.getDaltetraAWSAPIAccessMode()
                && this.getDaltetraAwsKeypairStorageMode() == other.getDaltetraAwsKeypairStorageMode()
                && Objects.equals(this.getDaltetraAwsAccessKeyId(), other.getDaltetraAwsAccessKeyId())
                && Objects.equals(this.getDaltetraAwsSecretAccessKey(), other.getDaltetraAwsSecretAccessKey())
                && Objects.equals(this.getDaltetraAwsSecretAccessKeyAwsSecretName(), other.getDaltetraAwsSecretAccessKeyAwsSecretName())
                && Objects.equals(this.getDssPort(), other.getDssPort())
                && this.isRestrictAwsMetadataServerAccess() == other.isRestrictAwsMetadataServerAccess()
                && this.isRestrictGcpMetadataServerAccess() == other.isRestrictGcpMetadataServerAccess()
                && this.isGcpBlockProjectWideKeys() == other.isGcpBlockProjectWideKeys()
                && this.isRestrictAzureMetadataServerAccess() == other.isRestrictAzureMetadataServerAccess()
                && Objects.equals(this.getStoriesEnabled(), other.getStoriesEnabled());
    }
}
