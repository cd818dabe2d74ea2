/*
 * Manages a tenant's logical instances: it lists and fetches them as published DTOs, creates them
 * from a proto with tenant defaults and an initial data volume, and updates them while detecting
 * changes that need a reprovision. It also serves the per-instance calls made around a running
 * agent: secrets registration, heartbeats with disk growth, log upload and download, license
 * resolution, setup actions and encrypted credentials. Every lookup goes through a query scoped by
 * tenant id, so an instance id from another tenant is treated as unknown. The shared in-memory map
 * of initial admin passwords is filled by registerInstanceSecrets, flagged by convertToDTO and
 * emptied by getInitialAdminPassword or clearInitialAdminPassword.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.License;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.model.NotFoundException;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.agent.ExpandedInstanceSettings;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.published.SaveInstanceResult;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstancesCRUDService {
    @Autowired private DatabaseAccessService dbService;
    @Autowired private CloudCryptoService cryptoService;
    @Autowired private CloudInstanceService cloudInstanceService;
    @Autowired private InstanceAgentActionsQueueService instanceAgentActionsQueueService;
    @Autowired private NodesDirectoryUpdateService nodesDirectoryUpdateService;
    @Autowired private PhysicalInstanceProvisioningService reprovisionService;

    /**
     * Initial admin passwords keyed by tenantId + "__" + instanceId. This is a plain HashMap, so
     * every read and write below synchronizes on the map itself. Nothing here persists it, so
     * entries last only as long as this service object and are gone after a server restart.
     */
    private final Map<String, String> volatileAdminPasswords = new HashMap<>();

    /**
     * Resolves the tenant, builds the image label map once for the whole call instead of once per
     * instance, then converts every logical instance of the tenant. The assert only runs with
     * assertions enabled; otherwise a missing tenant reaches the query as null.
     */
    public List<PublicLogicalInstance> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        Map<String, String> dssImagesLabelById = buildDssImagesLabelById(FMApp.getFMSettingsUnsafe());

        List<PublicLogicalInstance> ret = new ArrayList<>();
        for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant=?1", tenant)) {
            ret.add (convertToDTO(tenantId, li, dssImagesLabelById));
        }
        return ret;
    }

    /**
     * Same query as list but returns the entities themselves, without DTO conversion or image
     * label lookup.
     */
    public List<LogicalInstance> listInternal(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        List<LogicalInstance> ret = new ArrayList<>();
        for (LogicalInstance li : dbService.listResults(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant=?1", tenant)) {
            ret.add (li);
        }
        return ret;
    }

    /**
     * Delegates to getLogicalInstanceMand, so an unknown id or an id owned by another tenant
     * throws IllegalStateException rather than returning null.
     */
    public LogicalInstance getInternal(String tenantId, String instanceId) {
        return getLogicalInstanceMand(tenantId, instanceId);
    }

    /**
     * Builds a fresh image label map for the single conversion, so the label reflects the current
     * image settings.
     */
    public PublicLogicalInstance get(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        Map<String, String> dssImagesLabelById = buildDssImagesLabelById(FMApp.getFMSettingsUnsafe());
        return convertToDTO(tenantId, li, dssImagesLabelById);
    }

    /**
     * Copies entity fields onto a new DTO. The virtual network and the settings template are
     * dereferenced without null checks, so every logical instance converted here must have both.
     * imageLabel is null when the stored image id is no longer listed in the image settings.
     */
    private PublicLogicalInstance convertToDTO(String tenantId, LogicalInstance li, Map<String, String> dssImagesLabelById) {
        PublicLogicalInstance pli = new PublicLogicalInstance();
        VirtualNetwork vn = li.getVirtualNetwork();
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();

        pli.id = li.getId();
        pli.virtualNetworkId = vn.getId();
        pli.dssNodeType = li.getDssNodeType();
        pli.externalURL = li.getExternalURL();

        pli.instanceSettingsTemplateId = ist.getId();
        pli.label = li.getLabel();
        pli.description = li.getDescription();
        pli.imageId = li.getImageId();
        pli.imageLabel = dssImagesLabelById.get(li.getImageId());

        pli.cloudInstanceType = li.getCloudInstanceType();

        pli.dataVolumeType = li.getDataVolumeType();
        pli.dataVolumeIOPS = li.getDataVolumeIOPS();
        pli.dataVolumeSizeGB = li.getDataVolumeSizeGB();
        pli.dataVolumeSizeMaxGB = li.getDataVolumeSizeMaxGB();

        pli.encryptDataVolume = li.getEncryptDataVolume();
        pli.dataVolumeEncryptionKey = li.getDataVolumeEncryptionKey();
        pli.encryptRootVolume = li.getEncryptRootVolume();

        String fmTags = li.getFMTags();
        // A blank or null tag string becomes an empty list, so callers never see a null fmTags.
        pli.fmTags = StringUtils.isNotBlank(fmTags)
                ? JSON.parse(fmTags, new TypeToken<List<String>>() {})
                : Collections.emptyList();
        pli.cloudTags = CloudTagList.fromJSON(li.getCloudTags());

        pli.licenseSelectionMode = li.getLicenseSelectionMode();
        // Without a sublicense, sublicenseId keeps its default rather than being set explicitly.
        if (li.getSublicense() != null) {
            pli.sublicenseId = li.getSublicense().getId();
        }

        pli.enableAutomatedSnapshot = li.getEnableAutomatedSnapshot();
        pli.automatedSnapshotPeriod = li.getAutomatedSnapshotPeriod();
        pli.automatedSnapshotRetention = li.getAutomatedSnapshotRetention();

        pli.awsAssignElasticIP = li.isAwsAssignElasticIP();
        pli.awsElasticIPAllocationId = li.getAwsElasticIPAllocationId();
        pli.awsPrivateIP = li.getAwsPrivateIP();

        pli.rootVolumeSizeGB = li.getRootVolumeSizeGB();
        pli.awsRootVolumeType = li.getAwsRootVolumeType();
        pli.awsRootVolumeIOPS = li.getAwsRootVolumeIOPS();

        pli.azureAssignElasticIP = li.isAzureAssignPublicIP();
        pli.azurePublicIPId = li.getAzurePublicIPId();
        pli.azurePrivateIP = li.getAzurePrivateIP();
        pli.azureInstanceName = li.getAzureInstanceName();
        pli.azurePublicIPName = li.getAzurePublicIPName();
        pli.azureDataVolumeName = li.getAzureDataVolumeName();
        pli.azureOSVolumeName = li.getAzureOSVolumeName();
        pli.azureNicName = li.getAzureNicName();

        pli.gcpAssignPublicIP = li.isGcpAssignPublicIP();
        pli.gcpPublicIPId = li.getGcpPublicIPId();
        pli.gcpZone = li.getGcpZone();
        pli.gcpPrivateIP = li.getGcpPrivateIP();
        pli.gcpInstanceName = li.getGcpInstanceName();
        pli.gcpDataVolumeName = li.getGcpDataVolumeName();

        // A null stored value becomes an empty list; otherwise the stored JSON array of strings is
        // parsed.
        if (li.getAdditionalDomainNamesForCertificate() != null) {
            pli.additionalDomainNamesForCertificate = JSON.parse(li.getAdditionalDomainNamesForCertificate(), JSON.StringList.class);
        } else {
            pli.additionalDomainNamesForCertificate = Collections.emptyList();
        }
        pli.sslCertificatePEM = li.getSslCertificatePEM();
        // The key itself is never returned. A stored key is shown as twelve asterisks, and none as
        // an empty string. update recognises an all-asterisk value as "keep the current key".
        pli.sslCertificateKeyPEM = StringUtils.isNotBlank(li.getSslCertificateKeyPEM()) ? "************" : "";
        pli.sslCertificateKeyStorageMode = li.getSslCertificateKeyStorageMode();
        pli.sslCertificateAwsSecretName = li.getSslCertificateAwsSecretName();
        pli.sslCertificateGcpSecretId = li.getSslCertificateGcpSecretId();

        pli.azureSSLCertificateSecretName = li.getAzureSSLCertificateSecretName();
        pli.azureSSLCertificateSecretVersion = li.getAzureSSLCertificateSecretVersion();
        pli.azureKeyvaultUrl = li.getAzureKeyvaultUrl();
        pli.azureSSLCertificateName = li.getAzureSSLCertificateName();
        pli.azureSSLCertificateVersion = li.getAzureSSLCertificateVersion();
        pli.azureSSLCertificateContentType = li.getAzureSSLCertificateContentType();

        // The key must be built exactly as in registerInstanceSecrets, or the flag below never
        // turns on.
        String key = tenantId + "__" + li.getId();
        synchronized (volatileAdminPasswords) {
            if (volatileAdminPasswords.containsKey(key)) {
                // Only a true value is written; with no pending password the field keeps its
                // default.
                pli.hasInitialAdminPassword = true;
            }
        }

        // Blank labels fall back to ids. The resource group uses the network's dedicated group for
        // created resources when set, else its main Azure resource group.
        pli.virtualNetworkLabel = StringUtils.isBlank(vn.getLabel()) ? vn.getId() : vn.getLabel();
        pli.resourceGroupForCreatedResources = StringUtils.isBlank(vn.getAzureRgNameForCreatedResources()) ? vn.getAzureRgName() : vn.getAzureRgNameForCreatedResources();
        pli.instanceSettingsTemplateLabel = StringUtils.isBlank(ist.getLabel()) ? ist.getId() : ist.getLabel();

        return pli;
    }

    /**
     * Response body carrying a one-time initial admin password.
     */
    public static class InitialPassword {
        public String password;
    }

    /**
     * Hands out the initial admin password at most once. The tenant-scoped query throws the
     * imported NotFoundException when the instance is missing. Once read, the entry is removed, so
     * a second call throws IllegalStateException.
     */
    public InitialPassword getInitialAdminPassword(String tenantId, String instanceId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        LogicalInstance li = dbService.getSingleResult(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant=?1 AND li.id=?2", tenant, instanceId);
        if (li == null) {
            throw new NotFoundException("Instance not found");
        }

        InitialPassword ret;
        String key = tenantId + "__" + li.getId();
        // The containment check, the read and the removal happen under one lock, so two concurrent
        // callers cannot both receive the password.
        synchronized (volatileAdminPasswords) {
            if (!volatileAdminPasswords.containsKey(key)) {
                throw new IllegalStateException("Initial password is no longer available. " +
                        "It has already been retrieved or FM server has been recently restarted.");
            }
            ret = new InitialPassword();
            ret.password = volatileAdminPasswords.get(key);
            volatileAdminPasswords.remove(key);
        }
        return ret;
    }

    /**
     * Drops any pending initial password for the instance; it does nothing when none is stored.
     */
    public void clearInitialAdminPassword(String tenantId, String instanceId) {
        synchronized (volatileAdminPasswords) {
            String key = tenantId + "__" + instanceId;
            volatileAdminPasswords.remove(key);
        }
    }

    /**
     * Validates the label, network and template, builds the entity with tenant defaults for
     * omitted values, creates its first data volume and persists everything in one read-write
     * transaction committed once at the end. Both a missing id and an id owned by another tenant
     * give the same "Invalid ... id" error.
     */
    public PublicLogicalInstance create(String tenantId, PublicProtoLogicalInstance protoInstance) throws CodedException {
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        // Runs before the transaction opens and reads through list(), so it checks against
        // instances already stored, not this one.
        checkLabelUnicityAcrossVirtualNetwork(tenantId, protoInstance.virtualNetworkId, protoInstance.label);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, protoInstance.virtualNetworkId);
            if (vn == null) {
                throw new IllegalArgumentException("Invalid network id");
            }
            if (vn.getTenant() == null || !vn.getTenant().getId().equals(tenant.getId())) {
                throw new IllegalArgumentException("Invalid network id");
            }

            InstanceSettingsTemplate ist = dbService.getThreadEM().find(InstanceSettingsTemplate.class, protoInstance.instanceSettingsTemplateId);
            if (ist == null) {
                throw new IllegalArgumentException("Invalid instance settings template id");
            }
            if (ist.getTenant() == null || !ist.getTenant().getId().equals(tenant.getId())) {
                throw new IllegalArgumentException("Invalid instance settings template id");
            }


            LogicalInstance li = new LogicalInstance();
            // The id is "li-" followed by 12 generated characters. The agent secret is a separate
            // 16-character generated value.
            li.setId("li-" + SecretKeyGenerator.generate(12));
            li.setTenant(tenant);
            li.setVirtualNetwork(vn);
            li.setInstanceSettingsTemplate(ist);
            li.setAgentSecret(SecretKeyGenerator.generate(16));

            li.setLabel(protoInstance.label);
            li.setDescription(protoInstance.description);
            li.setDssNodeType(protoInstance.dssNodeType);
            li.setExternalURL(protoInstance.externalURL);
            li.setImageId(protoInstance.imageId);


            // Per-tenant defaults used below whenever the proto leaves a field null.
            CreationDataUtils.InstanceCreationData icd = CreationDataUtils.getInstanceCreationData(tenantId);

            li.setAzureInstanceName(protoInstance.azureInstanceName);
            li.setAzurePublicIPId(protoInstance.azurePublicIPId);
            li.setAzureDataVolumeName(protoInstance.azureDataVolumeName);
            li.setAzureOSVolumeName(protoInstance.azureOSVolumeName);
            li.setAzureNicName(protoInstance.azureNicName);
            li.setAzurePublicIPName(protoInstance.azurePublicIPName);

            li.setGcpInstanceName(protoInstance.gcpInstanceName);
            li.setGcpDataVolumeName(protoInstance.gcpDataVolumeName);

            // Each null proto field falls back to its default. For example, a null
            // dataVolumeSizeGB takes icd.defaultDataVolumeSizeGB, while a given value of 50 is
            // kept as 50.
            li.setCloudInstanceType(protoInstance.cloudInstanceType == null ? icd.defaultCloudInstanceType : protoInstance.cloudInstanceType);
            li.setDataVolumeType(protoInstance.dataVolumeType == null ? icd.defaultDataVolumeType : protoInstance.dataVolumeType);
            li.setDataVolumeSizeGB(protoInstance.dataVolumeSizeGB == null ? icd.defaultDataVolumeSizeGB : protoInstance.dataVolumeSizeGB);
            li.setDataVolumeSizeMaxGB(protoInstance.dataVolumeSizeMaxGB == null ? icd.defaultDataVolumeSizeMaxGB : protoInstance.dataVolumeSizeMaxGB);
            li.setDataVolumeIOPS(protoInstance.dataVolumeIOPS == null ? icd.defaultDataVolumeIOPS : protoInstance.dataVolumeIOPS);

            // Must run after setTenant, since the TENANT modes read keys from li.getTenant(). It
            // also rewrites a null protoInstance.volumesEncryption to NONE on the caller's object.
            setVolumeEncryption(protoInstance, settings, li);

            li.setCloudTags(CloudTagList.toJSON(protoInstance.cloudTags));
            li.setFMTags(JSON.json(protoInstance.fmTags));

            li.setRootVolumeSizeGB(protoInstance.rootVolumeSizeGB == null ? icd.defaultRootVolumeSizeGB : protoInstance.rootVolumeSizeGB);
            li.setAwsRootVolumeType(protoInstance.awsRootVolumeType);
            li.setAwsRootVolumeIOPS(protoInstance.awsRootVolumeIOPS);

            // Same null-means-default rule as the ternaries above, written with Optional.
            li.setEnableAutomatedSnapshot(Optional.ofNullable(protoInstance.enableAutomatedSnapshot).orElse(icd.defaultEnableAutomatedSnapshot));
            li.setAutomatedSnapshotPeriod(Optional.ofNullable(protoInstance.automatedSnapshotPeriod).orElse(icd.defaultAutomatedSnapshotPeriod));
            li.setAutomatedSnapshotRetention(Optional.ofNullable(protoInstance.automatedSnapshotRetention).orElse(icd.defaultAutomatedSnapshotRetention));

            logger.infoV("Logical instance created: %s", li.getId());

            // The flag defaults to false. Only with it enabled and a non-blank AWS snapshot id is
            // the first volume built from that external snapshot; otherwise an empty initial
            // volume is created.
            boolean awsInstanceCreateFromExternalSnapshotEnabled = DKUApp.getParams().getBoolParam("dku.fm.feature.awsinstancecreatefromexternalsnapshot.enabled", false);
            if(awsInstanceCreateFromExternalSnapshotEnabled && StringUtils.isNotBlank(protoInstance.awsSnapshotId)) {
                PhysicalDataVolume pdv = cloudInstanceService.createInitialPhysicalDataVolumeFromExternalSnapshot(rwt, li, protoInstance.awsSnapshotId);
                logger.infoV("Physical data volume created: %s, based on snapshot: %s", pdv.getId(), protoInstance.awsSnapshotId);
            } else {
                PhysicalDataVolume pdv = cloudInstanceService.createInitialPhysicalDataVolume(rwt, li);
                logger.infoV("Physical data volume created: %s", pdv.getId());
            }
            // The entity is persisted after its data volume is created through the same
            // transaction, and both are committed together.
            dbService.getThreadEM().persist(li);
            rwt.commit();

            // Reuses the settings read at the start, so the returned image label comes from the
            // same settings as the creation.
            return convertToDTO(tenantId, li, buildDssImagesLabelById(settings));
        }
    }

    /**
     * Maps the requested encryption mode to the entity's flags and key according to the configured
     * cloud. DEFAULT_KEY turns encryption on without storing a key. CUSTOM stores the caller's
     * key. NONE turns both flags off where it is allowed. A cloud value outside these three cases
     * leaves the encryption fields untouched.
     */
    private void setVolumeEncryption(PublicProtoLogicalInstance protoInstance, FMSettings settings, LogicalInstance li) {
        if (protoInstance.volumesEncryption == null) { // no encryption mode given: default to NONE
            protoInstance.volumesEncryption = PublicProtoLogicalInstance.VolumeEncryptionMode.NONE;
        }
        switch (settings.cloud) {
            case AWS:
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        break;
                    case TENANT:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        // The AWS TENANT mode stores the tenant's CMK id as the data volume key.
                        li.setDataVolumeEncryptionKey(li.getTenant().getAwsCMKId());
                        break;
                    case CUSTOM:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                        break;
                    case NONE:
                        li.setEncryptDataVolume(false);
                        li.setEncryptRootVolume(false);
                }
                break;
            case AZURE:
                // On Azure only DEFAULT_KEY and CUSTOM are accepted. Because a missing mode has
                // just been turned into NONE, an Azure request must name one of these two
                // explicitly or it throws.
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        break;
                    case TENANT:
                    case NONE:
                        throw new UnsupportedOperationException("Cannot encrypt with TENANT or NONE on Azure");
                    case CUSTOM:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                }
                break;
            case GCP:
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        break;
                    case TENANT: {
                        // Build the full key id (projects/<project>/locations/<location>/keyRings/<keyRing>/cryptoKeys/<cryptoKey>[/cryptoKeyVersions/<version>])
                        // from the tenant's key settings

                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);

                        // A blank tenant project falls back to the project in the FM GCP settings.
                        String tenantProjectId = StringUtils.defaultIfBlank(li.getTenant().getGcpProjectId(), settings.gcpSettings.projectId);

                        // With tenant version "3" the suffix is "/cryptoKeyVersions/3". A blank
                        // version gives "", so the key path names the crypto key alone.
                        String cryptoKeyVersionSuffix = StringUtils.isBlank(li.getTenant().getGcpCryptoKeyVersion()) ? "" : "/cryptoKeyVersions/" + li.getTenant().getGcpCryptoKeyVersion();

                        // For example, project p, location l, ring r and key k with no version
                        // give projects/p/locations/l/keyRings/r/cryptoKeys/k.
                        li.setDataVolumeEncryptionKey(String.format("projects/%s/locations/%s/keyRings/%s/cryptoKeys/%s%s",
                                tenantProjectId,
                                li.getTenant().getGcpLocationId(),
                                li.getTenant().getGcpKeyRing(),
                                li.getTenant().getGcpCryptoKey(),
                                cryptoKeyVersionSuffix));
                        break;
                    }
                    case CUSTOM:
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                        break;
                    case NONE:
                        li.setEncryptDataVolume(false);
                        li.setEncryptRootVolume(false);
                        break;
                }
                break;
        }
    }

    /**
     * Overwrites the stored instance with the submitted DTO and reports whether the change needs a
     * reprovision. The label check excludes the instance itself, so keeping its own label passes.
     * The template and sublicense are looked up with the instance's tenant, so ids from another
     * tenant are rejected. success is always true once the method returns.
     */
    public SaveInstanceResult update(String tenantId, PublicLogicalInstance pli) throws CodedException {
        LogicalInstance li = getLogicalInstanceMand(tenantId, pli.id);

        checkLabelUnicityAcrossVirtualNetwork(tenantId, pli.virtualNetworkId, pli.label, pli.id);

        InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class,
                        "SELECT ist from instancesettingstemplate ist where ist.id = ?1 and ist.tenant = ?2",
                        pli.instanceSettingsTemplateId, li.getTenant());
        // Throws java.lang.Error, not an Exception, so catch blocks for Exception do not handle
        // it.
        if (ist == null) throw new Error("unknown InstanceSettingsTemplate");

        SaveInstanceResult ret = new SaveInstanceResult();
        // Must be computed before any setter below, because requireReprovision compares the old
        // entity values with the submitted ones.
        ret.needsReprovision = requireReprovision(li, pli);

        ret.success = true;

        li.setLabel(pli.label);
        li.setDescription(pli.description);

        li.setImageId(pli.imageId);
        li.setDssNodeType(pli.dssNodeType);
        li.setExternalURL(pli.externalURL);
        li.setCloudInstanceType(pli.cloudInstanceType);
        li.setDataVolumeSizeGB(pli.dataVolumeSizeGB);

        li.setDataVolumeSizeMaxGB(pli.dataVolumeSizeMaxGB);
        li.setDataVolumeType(pli.dataVolumeType);
        li.setDataVolumeIOPS(pli.dataVolumeIOPS);
        li.setEncryptDataVolume(pli.encryptDataVolume);
        li.setDataVolumeEncryptionKey(pli.dataVolumeEncryptionKey);
        li.setEncryptRootVolume(pli.encryptRootVolume);

        li.setInstanceSettingsTemplate(ist);

        li.setFMTags(JSON.json(pli.fmTags));
        li.setCloudTags(CloudTagList.toJSON(pli.cloudTags));

        li.setLicenseSelectionMode(pli.licenseSelectionMode);
        // A null sublicenseId leaves the current sublicense in place rather than clearing it.
        if (pli.sublicenseId != null) {
            Sublicense sl = dbService.getSingleResult(Sublicense.class,
                    "SELECT sl from sublicense sl where sl.id = ?1 and sl.tenant = ?2",
                    pli.sublicenseId, li.getTenant());
            if (sl == null) throw new Error("unknown Sublicense");
            li.setSublicense(sl);
        }

        li.setEnableAutomatedSnapshot(pli.enableAutomatedSnapshot);
        li.setAutomatedSnapshotPeriod(pli.automatedSnapshotPeriod);
        li.setAutomatedSnapshotRetention(pli.automatedSnapshotRetention);

        li.setAwsAssignElasticIP(pli.awsAssignElasticIP);
        li.setAwsElasticIPAllocationId(pli.awsElasticIPAllocationId);
        li.setAwsPrivateIP(pli.awsPrivateIP);

        li.setRootVolumeSizeGB(pli.rootVolumeSizeGB);
        li.setAwsRootVolumeType(pli.awsRootVolumeType);
        li.setAwsRootVolumeIOPS(pli.awsRootVolumeIOPS);

        li.setAzureAssignPublicIP(pli.azureAssignElasticIP);
        li.setAzurePublicIPId(pli.azurePublicIPId);
        li.setAzurePrivateIP(pli.azurePrivateIP);
        li.setAzureInstanceName(pli.azureInstanceName);
        li.setAzurePublicIPName(pli.azurePublicIPName);
        li.setAzureDataVolumeName(pli.azureDataVolumeName);
        li.setAzureOSVolumeName(pli.azureOSVolumeName);
        li.setAzureNicName(pli.azureNicName);

        li.setGcpAssignPublicIP(pli.gcpAssignPublicIP);
        li.setGcpPublicIPId(pli.gcpPublicIPId);
        li.setGcpZone(pli.gcpZone);
        li.setGcpPrivateIP(pli.gcpPrivateIP);
        li.setGcpInstanceName(pli.gcpInstanceName);
        li.setGcpDataVolumeName(pli.gcpDataVolumeName);

        // arrayToStringCleaned removes blank entries from the DTO's own list, and stores null when
        // nothing is left.
        li.setAdditionalDomainNamesForCertificate(arrayToStringCleaned(pli.additionalDomainNamesForCertificate));
        li.setSslCertificatePEM(pli.sslCertificatePEM);
        li.setSslCertificateAwsSecretName(pli.sslCertificateAwsSecretName);
        li.setSslCertificateGcpSecretId(pli.sslCertificateGcpSecretId);
        li.setSslCertificateKeyStorageMode(pli.sslCertificateKeyStorageMode);

        li.setAzureSSLCertificateSecretName(pli.azureSSLCertificateSecretName);
        li.setAzureSSLCertificateSecretVersion(pli.azureSSLCertificateSecretVersion);
        li.setAzureKeyvaultUrl(pli.azureKeyvaultUrl);
        li.setAzureSSLCertificateName(pli.azureSSLCertificateName);
        li.setAzureSSLCertificateVersion(pli.azureSSLCertificateVersion);
        li.setAzureSSLCertificateContentType(pli.azureSSLCertificateContentType);

        // "************".replaceAll("\\*", "") is empty, so the masked value from convertToDTO
        // keeps the stored key. Any other non-blank text is handed on as a new key.
        if (StringUtils.isNotBlank(pli.sslCertificateKeyPEM) && pli.sslCertificateKeyPEM.replaceAll("\\*", "").length() > 0) {
            String encryptedSslCertificateKeyPEM = encryptSslCertificateKeyPEM(pli.sslCertificateKeyPEM, pli.sslCertificateKeyStorageMode, li.getTenant());
            // A null result, meaning the storage mode is not INLINE_ENCRYPTED, also keeps the
            // previously stored key.
            if (encryptedSslCertificateKeyPEM != null) {
                li.setSslCertificateKeyPEM(encryptedSslCertificateKeyPEM);
            }
        }

        dbService.getThreadEM().persist(li);
        return ret;
    }

    /**
     * Without a current physical instance nothing needs reprovisioning, so the result is false.
     * Otherwise it is true when any compared field differs. Fields left out of the comparison,
     * such as label, description, tags, data volume type, IOPS and encryption, never trigger it. A
     * stored null domain list compares as "[]", so an empty submitted list counts as unchanged. A
     * new unmasked key in INLINE_ENCRYPTED mode always triggers, since the stored key is encrypted
     * and cannot be compared.
     */
    private boolean requireReprovision(LogicalInstance li, PublicLogicalInstance pli) {
        return li.getCurrentPhysicalInstance() != null
                && (   !Objects.equals(li.getImageId(), pli.imageId)
                    || !Objects.equals(li.getCloudInstanceType(), pli.cloudInstanceType)
                    || !Objects.equals(li.getInstanceSettingsTemplate().getId(), pli.instanceSettingsTemplateId)

                    || !Objects.equals(li.isAwsAssignElasticIP(), pli.awsAssignElasticIP)
                    || !Objects.equals(li.getAwsElasticIPAllocationId(), pli.awsElasticIPAllocationId)
                    || !Objects.equals(li.getAwsPrivateIP(), pli.awsPrivateIP)

                    || !Objects.equals(li.isAzureAssignPublicIP(), pli.azureAssignElasticIP)
                    || !Objects.equals(li.getAzurePublicIPId(), pli.azurePublicIPId)
                    || !Objects.equals(li.getAzurePublicIPName(), pli.azurePublicIPName)
                    || !Objects.equals(li.getAzureNicName(), pli.azureNicName)
                    || !Objects.equals(li.getAzureOSVolumeName(), pli.azureOSVolumeName)
                    || !Objects.equals(li.getAzureInstanceName(), pli.azureInstanceName)

                    || !Objects.equals(li.isGcpAssignPublicIP(), pli.gcpAssignPublicIP)
                    || !Objects.equals(li.getGcpPublicIPId(), pli.gcpPublicIPId)
                    || !Objects.equals(li.getGcpZone(), pli.gcpZone)
                    || !Objects.equals(li.getGcpPrivateIP(), pli.gcpPrivateIP)
                    || !Objects.equals(li.getAzurePrivateIP(), pli.azurePrivateIP)

                    || !Objects.equals(Optional.ofNullable(li.getAdditionalDomainNamesForCertificate()).orElse("[]"),
                    JSON.json(pli.additionalDomainNamesForCertificate))
                    || !Objects.equals(li.getSslCertificatePEM(), pli.sslCertificatePEM)
                    || !Objects.equals(li.getSslCertificateAwsSecretName(), pli.sslCertificateAwsSecretName)
                    || !Objects.equals(li.getSslCertificateGcpSecretId(), pli.sslCertificateGcpSecretId)
                    || !Objects.equals(li.getSslCertificateKeyStorageMode(), pli.sslCertificateKeyStorageMode)

                    || !Objects.equals(li.getAzureSSLCertificateSecretName(), pli.azureSSLCertificateSecretName)
                    || !Objects.equals(li.getAzureSSLCertificateSecretVersion(), pli.azureSSLCertificateSecretVersion)
                    || !Objects.equals(li.getAzureKeyvaultUrl(), pli.azureKeyvaultUrl)
                    || !Objects.equals(li.getAzureSSLCertificateName(), pli.azureSSLCertificateName)
                    || !Objects.equals(li.getAzureSSLCertificateVersion(), pli.azureSSLCertificateVersion)
                    || !Objects.equals(li.getAzureSSLCertificateContentType(), pli.azureSSLCertificateContentType)

                    || (StringUtils.isNotBlank(pli.sslCertificateKeyPEM) && pli.sslCertificateKeyPEM.replaceAll("\\*", "").length() > 0
                        && pli.sslCertificateKeyStorageMode == LogicalInstance.CustomCertificateKeyStorageMode.INLINE_ENCRYPTED)
                    || !Objects.equals(li.getDataVolumeSizeGB(), pli.dataVolumeSizeGB)
            );
    }

    /**
     * Encrypts the key with the tenant master key only when it is non-blank and the mode is
     * INLINE_ENCRYPTED. Otherwise it returns null, which update reads as "do not store".
     */
    private String encryptSslCertificateKeyPEM(String sslCertificateKeyPEM,
                                               LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode,
                                               Tenant tenant) {
        String pliSslCertificateKeyPEM;
        if (StringUtils.isNotBlank(sslCertificateKeyPEM) && sslCertificateKeyStorageMode == LogicalInstance.CustomCertificateKeyStorageMode.INLINE_ENCRYPTED) {
            logger.info("Encrypting the key");
            pliSslCertificateKeyPEM = cryptoService.encryptUsingTenantMasterKey(tenant, sslCertificateKeyPEM);
        } else {
            pliSslCertificateKeyPEM = null;
        }
        return pliSslCertificateKeyPEM;
    }

    /**
     * Returns the template's enabled setup actions, with the hidden actions for the instance's
     * node type inserted at index 0 so they precede the template's own. Without a template,
     * setupActions stays as the new ExpandedInstanceSettings holds it.
     */
    public ExpandedInstanceSettings getExpandedInstanceSettings(String tenantId, String instanceId) {
        ExpandedInstanceSettings ret = new ExpandedInstanceSettings();
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        if (li.getInstanceSettingsTemplate() != null) {
            InstanceSettingsTemplate instanceSettingsTemplate = li.getInstanceSettingsTemplate();
            ret.setupActions = filterEnabledActions(JSonHelper.parseJsonSetupActions(instanceSettingsTemplate.getSetupActions()));
            ret.setupActions.addAll(0, InstanceSettingsTemplateCRUDService.getHiddenSetupActions(li.getDssNodeType()));
        }
        return ret;
    }

    private static SetupAction.SetupActionList filterEnabledActions(SetupAction.SetupActionList setupActionList) {
        // Collects into a new SetupActionList via ArrayList::add and ArrayList::addAll, which
        // requires SetupActionList to be an ArrayList type. Disabled actions are dropped.
        return setupActionList.stream().filter(action -> action.enabled).collect(SetupAction.SetupActionList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * Returns the decrypted key only when it was stored with FM encryption; any other storage mode
     * throws IllegalArgumentException.
     */
    public String getSSLCertificateKey(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        if (li.getSslCertificateKeyStorageMode() != LogicalInstance.CustomCertificateKeyStorageMode.INLINE_ENCRYPTED) {
            throw new IllegalArgumentException("There is no certificate key to retrieve, storage mode is not FM encryption.");
        }
        return cryptoService.decryptUsingTenantMasterKey(li.getTenant(), li.getSslCertificateKeyPEM());
    }

    /**
     * Response body for getLicense; the sublicense fields are set only when a sublicense was
     * merged in.
     */
    public static class InstanceLicense {
        public boolean hasLicense;
        public String license;
        public boolean usesSublicense;
        public String sublicenseId;
        public String sublicenseLabel;
    }

    /**
     * The template's license wins. The tenant license is used only when the template has none, the
     * tenant's license mode is not NONE and the tenant license is non-blank. With a license and
     * EXPLICIT_SUBLICENSE mode, a non-null sublicense payload is parsed, placed in the license's
     * sublicense field, and the whole license is re-serialized in pretty form.
     */
    public InstanceLicense getLicense(String tenantId, String instanceId) {
        logger.info("getting license for " + tenantId + "." + instanceId);
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        InstanceLicense ret = new InstanceLicense();
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getLicense())) {
            ret.license = li.getInstanceSettingsTemplate().getLicense();
        } else if (li.getTenant().getLicenseMode() != Tenant.LicenseMode.NONE
                && StringUtils.isNotBlank(li.getTenant().getLicense())) {
            ret.license = li.getTenant().getLicense();
        }
        // hasLicense is false when neither source gave a non-blank license, and then no sublicense
        // is applied.
        ret.hasLicense = !StringUtils.isBlank(ret.license);
        if (ret.hasLicense && li.getLicenseSelectionMode() == LogicalInstance.InstanceLicenseSelectionMode.EXPLICIT_SUBLICENSE) {
            Sublicense sl = li.getSublicense();
            if (sl != null && sl.getSublicense() != null) {
                ret.usesSublicense = true;
                ret.sublicenseId = sl.getId();
                ret.sublicenseLabel = sl.getLabel();

                License licenseObj = JSON.parse(ret.license, License.class);
                licenseObj.sublicense = JSON.parse(sl.getSublicense(), JsonObject.class);
                ret.license = JSON.pretty(licenseObj);
                logger.info("Applied sublicense " + JSON.json(licenseObj.sublicense));
            }
        }
        return ret;
    }

    /**
     * Records the type, image and a copy of the template as they are now. The copy gets id
     * "ist-snap-" plus 12 generated characters, a timestamped label, a link to the source id and
     * the snapshot flag. Later edits to the original template therefore do not change this state.
     * The copy is persisted through the caller's transaction; the returned state object itself is
     * not persisted here.
     */
    public PhysicalInstanceCreationState createStateSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        PhysicalInstanceCreationState pics = new PhysicalInstanceCreationState();
        pics.setCloudInstanceType(li.getCloudInstanceType());
        pics.setImageId(li.getImageId());
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        if (ist != null) {
            InstanceSettingsTemplate istSnapshot = ist.copyWithoutId();
            istSnapshot.setId("ist-snap-" + SecretKeyGenerator.generate(12));
            istSnapshot.setLabel(String.format("Snapshot of %s at %s", ist.getLabel(), DKUDateUtils.isoFormatLocalNow()));
            istSnapshot.setCopiedFromId(ist.getId());
            istSnapshot.setForSnapshot(true);

            rwt.getThreadEM().persist(istSnapshot);
            pics.setInstanceSettingsTemplate(istSnapshot);
        }
        return pics;
    }

    /**
     * Stores the admin API key durably and the initial admin password in memory. The transaction
     * commits only when an API key is present. A new password replaces any pending one for the
     * same instance.
     */
    public void registerInstanceSecrets(String tenantId, String instanceId, AgentAPIController.InstanceSecrets secrets) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
            if (secrets.adminAPIKey != null) {
                li.setAdminAPIKey(secrets.adminAPIKey);
                rwt.getThreadEM().persist(li);
                rwt.commit();
            }
        }

        // The initial admin password is only kept in memory
        if (secrets.adminPassword != null) {
            String key = tenantId + "__" + instanceId;
            synchronized (volatileAdminPasswords) {
                volatileAdminPasswords.put(key, secrets.adminPassword);
            }
        }
    }

    /**
     * Records the heartbeat time and state, then grows the data volume if usage is at or above the
     * cloud's over-capacity ratio and the current size is still below the maximum. When the cloud
     * growth reports that the filesystem must grow too, a GROW_FILESYSTEM command is queued for
     * the agent with a null auth context.
     */
    public void onHeartbeatReceived(String tenantId, String instanceId, AgentAPIController.HeartbeatState hs) {
        // Throws IllegalStateException when the instance has no physical instance, before anything
        // is written.
        PhysicalInstance pi = getPhysicalInstanceMand(tenantId, instanceId);
        logger.infoV("Updating instance heartbeat=%s liId=%s (%s)", tenantId, instanceId, JSON.json(hs));

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLastHeartbeatTimestamp(System.currentTimeMillis());
            pi.setLastHeartbeatState(JSON.json(hs));

            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        // Verify disk usage
        LogicalInstance li = pi.getLogicalInstance();
        // The cast makes this a floating division of used bytes by the volume size in bytes. For
        // example, 80 GiB used on a 100 GB volume gives 0.8. A size of 0 yields Infinity, or NaN
        // with 0 bytes used, rather than an exception.
        double diskUsageRatio = ((double) hs.bytesUsed)/(1024L*1024L*1024L*li.getDataVolumeSizeGB());
        logger.infoV("Computed disk usage ratio tenantId=%s liId=%s size=%d sizeMax=%d ratio=%f",
                tenantId, instanceId,
                li.getDataVolumeSizeGB(), li.getDataVolumeSizeMaxGB(),
                diskUsageRatio);

        CloudStaticData csd = FMApp.getCloudStaticData(FMApp.getFMSettingsUnsafe().cloud);
        if (csd.dataVolumeSettings.defaultOverCapacityRatio <= diskUsageRatio
                && li.getDataVolumeSizeGB() < li.getDataVolumeSizeMaxGB()) {
            logger.infoV("Disk instance usage is over %f, try to grow disk", diskUsageRatio);

            boolean requireFilesystemGrow
                    = cloudInstanceService.growPhysicalDataVolume(li, csd.dataVolumeSettings.defaultGrowthFactor);

            if (requireFilesystemGrow) {
                InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
                ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                ac.type = InstanceAgentActionsQueueService.AgentCommandType.GROW_FILESYSTEM;
                instanceAgentActionsQueueService.enqueueCommand(null, tenantId, instanceId, ac);
            }
        }
    }

    /**
     * Only agents in RUNNING, NOT_RESPONDING or FAILED stages are asked for logs. It queues a
     * SEND_LOGS command and returns the future from enqueueAndStartWait, which completes through
     * the queue service.
     */
    public FutureResponse<JsonObject> fetchAgentLogs(FMAuthCtx authCtx, String instanceId) throws Exception {
        PhysicalInstance pi = getPhysicalInstanceMand(authCtx.getTenantId(), instanceId);
        PhysicalInstance.LifecycleStage lifecycleStage = pi.getLifecycleStage();
        if (lifecycleStage != PhysicalInstance.LifecycleStage.RUNNING &&
                lifecycleStage != PhysicalInstance.LifecycleStage.NOT_RESPONDING &&
                lifecycleStage != PhysicalInstance.LifecycleStage.FAILED) {
            throw new IllegalStateException("Agent on this instance is not ready and cannot send its logs");
        }

        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.SEND_LOGS;
        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
    }

    /**
     * Returns null when the log directory for the current physical instance is missing. Otherwise
     * it returns the file chosen by name among those matching agent_logs_*.log, the pattern
     * saveAgentLogs writes.
     */
    public File getAgentLogFile(String tenantId, String instanceId) {
        PhysicalInstance pi = getPhysicalInstanceMand(tenantId, instanceId);
        logger.infoV("Read agent logs tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());

        File agentLogFilesDirectory = getAgentLogDirectory(tenantId, instanceId, pi.getId());
        if (!agentLogFilesDirectory.exists() || !agentLogFilesDirectory.isDirectory()) {
            logger.infoV("No logs found for tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());
            return null;
        }

        return DKUFileUtils.newestByNameFile(agentLogFilesDirectory, "^agent_logs_.*\\.log$");
    }

    /**
     * Writes the uploaded stream to agent_logs_<current millis>.log in the per-physical-instance
     * directory, creating the directory first. Unless purging is disabled, it then compresses and
     * trims older files against a size threshold.
     */
    public void saveAgentLogs(String tenantId, String instanceId, InputStream inputStream) throws IOException {
        PhysicalInstance pi = getPhysicalInstanceMand(tenantId, instanceId);

        logger.infoV("Save agent logs tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());

        String agentFilename = "agent_logs_" + System.currentTimeMillis() + ".log";
        File agentLogDirectory = getAgentLogDirectory(tenantId, instanceId, pi.getId());
        File agentLogFile = new File(agentLogDirectory, agentFilename);

        DKUFileUtils.mkdirs(agentLogFile.getParentFile());
        FileUtils.copyInputStreamToFile(inputStream, agentLogFile);

        if (!DKUApp.getParams().getBoolParam("dku.agent.logs.purge.enabled", true)) {
            logger.info("Agent logs purge disabled by configuration, skipping");
            return;
        }

        // The default threshold is 200 * 1024 * 1024 = 209715200 bytes. The just-written file name
        // is passed along to the purge.
        long purgeThreshold = DKUApp.getParams().getLongParam("dku.agent.logs.purge.maxSize", 200 * 1024 * 1024);
        DKUFileUtils.compressAndKeepLastFilesUpToSize(agentLogDirectory, "agent_logs_", ".log", purgeThreshold, agentFilename);
    }

    /**
     * Path segments tmp/agent-logs/<tenant>/<instance>/<physical instance> under FMApp's file
     * root, so each physical instance keeps separate logs.
     */
    private File getAgentLogDirectory(final String tenantId, final String instanceId, final String physicalInstanceId) {
        return FMApp.getFile("tmp", "agent-logs", tenantId, instanceId, physicalInstanceId);
    }

    public static class AWSKeypair {
        public String awsAccessKeyId;
        public String awsSecretAccessKey;
    }
    /**
     * The assert on INLINE_ENCRYPTED storage runs only with assertions enabled. The access key id
     * is returned as stored, and the secret is decrypted with the tenant master key.
     */
    public AWSKeypair getDaltetraAwsKeypair(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        assert li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode() == InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode.INLINE_ENCRYPTED;
        AWSKeypair ret = new AWSKeypair();
        ret.awsAccessKeyId = li.getInstanceSettingsTemplate().getDaltetraAwsAccessKeyId();
        ret.awsSecretAccessKey = cryptoService.decryptUsingTenantMasterKey(li.getTenant(), li.getInstanceSettingsTemplate().getDaltetraAwsSecretAccessKey());
        return ret;
    }

    /**
     * The directory returned is that of the instance's virtual network, so all instances in one
     * network share it.
     */
    public NodesDirectory getNodesDirectory(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        return nodesDirectoryUpdateService.getCurrentNodesDirectory(tenantId, li.getVirtualNetwork().getId());
    }

    public static class AdminAPIKey {
        public String adminAPIKey;
    }
    /**
     * Looks the instance up through InstancesHelper rather than getLogicalInstanceMand.
     */
    public AdminAPIKey getAdminAPIKey(String tenantId, String instanceId) {
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        AdminAPIKey ret = new AdminAPIKey();
        ret.adminAPIKey = li.getAdminAPIKey();
        return ret;
    }

    /**
     * Maps image id to label for the configured cloud; with duplicate ids the later image's label
     * wins.
     */
    private static Map<String, String> buildDssImagesLabelById(FMSettings settings) {
        Map<String, String> dssImagesLabelById = new HashMap<>();
        for (InstanceImagesSettings.InstanceImage ii : FMApp.getInstanceImagesSettings(settings.cloud).images) {
            dssImagesLabelById.put(ii.id, ii.label);
        }
        return dssImagesLabelById;
    }

    /**
     * Resolves the logical instance first, so an unknown instance fails there before the physical
     * lookup runs.
     */
    private PhysicalInstance getPhysicalInstanceMand(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        PhysicalInstance pi = dbService.getSingleResult(PhysicalInstance.class,
                "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", li);
        if (pi == null) {
            throw new IllegalStateException(String.format("No physical instance attached to instance %s.%s", tenantId, instanceId));
        }
        return pi;
    }

    /**
     * Filtering on both tenant id and instance id makes an instance of another tenant look
     * missing, and both cases throw IllegalStateException.
     */
    private LogicalInstance getLogicalInstanceMand(String tenantId, String instanceId) {
        LogicalInstance li = dbService.getSingleResult(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2", tenantId, instanceId);
        if (li == null) {
            throw new IllegalStateException(String.format("Unknown or missing logical instance: %s.%s", tenantId, instanceId));
        }
        return li;
    }

    /**
     * Removes blank entries from the given list in place, so it must be modifiable. It returns
     * null for a null or emptied list, otherwise its JSON. For example, ["a", " ", ""] leaves
     * ["a"] in the list and returns its JSON array.
     */
    private String arrayToStringCleaned(List<String> array) {
        if (array == null) {
            return null;
        } else {
            for (ListIterator<String> listIterator = array.listIterator(); listIterator.hasNext(); ) {
                String next = listIterator.next();
                if (StringUtils.isBlank(next)) {
                    listIterator.remove();
                }
            }
            return array.isEmpty() ? null : JSON.json(array);
        }
    }

    /**
     * Used on creation: with a null nodeId, !p.id.equals(null) is true for every instance, so no
     * instance is excluded.
     */
    private void checkLabelUnicityAcrossVirtualNetwork(String tenantId, String virtualNetworkId, String label) throws CodedException {
        this.checkLabelUnicityAcrossVirtualNetwork(tenantId, virtualNetworkId, label, null);
    }

    /**
     * Converts every instance of the tenant and counts the others in the same virtual network
     * whose label matches case-insensitively. Two blank labels also count as a match, so "Prod"
     * clashes with "prod", and a second unnamed instance clashes with the first.
     */
    private void checkLabelUnicityAcrossVirtualNetwork(String tenantId, String virtualNetworkId, String label, String nodeId) throws CodedException {
        if (list(tenantId)
            .stream()
            .filter(p -> !p.id.equals(nodeId))
            .filter(p -> p.virtualNetworkId.equals(virtualNetworkId))
            .filter(p -> StringUtils.isBlank(p.label)
                ? StringUtils.isBlank(label)
                : p.label.equalsIgnoreCase(label))
            .count() > 0) {
            throw new CodedException(FMServerCodes.ERR_INSTANCE_LABEL_DUPLICATE, "An instance with the name '" + label + "' already exists in your virtual network.  Please choose an unique name.");
        }
    }

    /**
     * Passes when the instance does not exist yet. Otherwise any label different from the stored
     * one, compared case-sensitively, raises ERR_INSTANCE_LABEL_CHANGE.
     */
    public void checkIfInstanceCreatedAndLabelChanges(String tenantId, String instanceId, String instanceLabel) throws CodedException {
        PublicLogicalInstance existingInstance = this.list(tenantId).stream().filter(p -> p.id.equals(instanceId)).findFirst().orElse(null);
        if (existingInstance != null && !existingInstance.label.equals(instanceLabel)) {
            throw new CodedException(FMServerCodes.ERR_INSTANCE_LABEL_CHANGE, "You cannot change the instance label once the instance has been created.");
        }
    }

    public void checkIfExternalURLIsValid(String externalURL) throws CodedException {
        final String externalURLPattern = "^(http|https)://.*$";
        if (StringUtils.isNotBlank(externalURL) && !externalURL.matches(externalURLPattern)) {
            throw new CodedException(FMServerCodes.ERR_INVALID_EXTERNAL_URL, "External URL needs to start with http(s)://.");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");
}
