/*
 * Serves tenant-scoped operations on logical instances: listing, creating, reading and updating
 * them, and handling agent callbacks that report secrets and heartbeats. Reads and writes go
 * through the thread's entity manager from DatabaseAccessService. Create, secret registration and
 * heartbeat recording each open a read-write transaction and commit it explicitly. Every read path
 * ends in convertToDTO, which flattens a LogicalInstance with its network, template and load
 * balancer into a PublicLogicalInstance, masking the certificate key and flagging a pending admin
 * password. That password lives only in the in-memory volatileAdminPasswords map.
 * registerInstanceSecrets fills it, and getInitialAdminPassword or clearInitialAdminPassword
 * empties it.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.LoadBalancerUtils;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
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
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring builds this service and passes its collaborators to the constructor. The only mutable
 * state is volatileAdminPasswords, and every access to it in this class synchronizes on the map
 * itself.
 */
@Service
public class InstanceService {
    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");

    private final InstancesCRUDService instancesCRUDService;
    private final LoadBalancersCRUDService loadBalancersCRUDService;
    private final DatabaseAccessService dbService;
    private final CloudInstanceService cloudInstanceService;
    private final CloudCryptoService cryptoService;
    private final InstanceAgentActionsQueueService instanceAgentActionsQueueService;
    private final NodesDirectoryUpdateService nodesDirectoryUpdateService;
    private final InstanceCreationDataService instanceCreationDataService;
    /**
     * Used only when convertToDTO builds the load balancer link. The wildcard type arguments let
     * any FQDNService implementation be injected.
     */
    private final FQDNService<?, ?> fqdnService;

    /**
     * One-time admin passwords keyed by tenantId + "__" + instanceId, so tenant t1 and instance
     * li-abc give "t1__li-abc". The map is a plain field held in memory, so entries disappear when
     * the process restarts, which is why getInitialAdminPassword may find nothing.
     */
    private final Map<String, String> volatileAdminPasswords = new HashMap<>();

    @Autowired
    public InstanceService(InstancesCRUDService instancesCRUDService, LoadBalancersCRUDService loadBalancersCRUDService, DatabaseAccessService dbService, CloudInstanceService cloudInstanceService, CloudCryptoService cryptoService,
                           InstanceAgentActionsQueueService instanceAgentActionsQueueService, NodesDirectoryUpdateService nodesDirectoryUpdateService, InstanceCreationDataService instanceCreationDataService, FQDNService<?, ?> fqdnService) {
        this.instancesCRUDService = instancesCRUDService;
        this.loadBalancersCRUDService = loadBalancersCRUDService;
        this.dbService = dbService;
        this.cloudInstanceService = cloudInstanceService;
        this.cryptoService = cryptoService;
        this.instanceAgentActionsQueueService = instanceAgentActionsQueueService;
        this.nodesDirectoryUpdateService = nodesDirectoryUpdateService;
        this.instanceCreationDataService = instanceCreationDataService;
        this.fqdnService = fqdnService;
    }

    /**
     * Builds the image label map once and reuses it for every instance of the tenant rather than
     * rebuilding it per conversion. The assert only runs when the JVM has assertions enabled;
     * otherwise the tenant lookup has no effect on the result.
     */
    public List<PublicLogicalInstance> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        Map<String, String> dssImagesLabelById = buildDssImagesLabelById(FMApp.getFMSettingsUnsafe());
        return instancesCRUDService.listInternal(tenantId).stream().map(logicalInstance -> convertToDTO(tenantId, logicalInstance, dssImagesLabelById)).toList();
    }

    /**
     * Validates the label, then, inside one transaction, checks that the network belongs to the
     * tenant and that the template exists, and lets the cloud layer check the pair. It then fills
     * a new LogicalInstance from the proto, using per-tenant defaults for missing values, creates
     * its first physical data volume, persists the instance and commits.
     */
    public PublicLogicalInstance create(String tenantId, PublicProtoLogicalInstance protoInstance) throws CodedException {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // The uniqueness check runs first, so a duplicate label fails before any other lookup,
        // cloud call or write in this method.
        checkLabelUnicityAcrossVirtualNetwork(tenantId, protoInstance.virtualNetworkId, protoInstance.label);
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;
            VirtualNetwork vn = dbService.getThreadEM().find(VirtualNetwork.class, protoInstance.virtualNetworkId);
            // A network owned by another tenant is rejected with the same message as an unknown
            // network id.
            if (vn == null || !Objects.equals(vn.getTenant(), tenant)) {
                throw new IllegalArgumentException("Invalid network id");
            }
            // After the check above, the network's tenant equals the looked-up one, and from here
            // the instance uses the network's tenant object.
            tenant = vn.getTenant();
            InstanceSettingsTemplate ist = dbService.getThreadEM().find(InstanceSettingsTemplate.class, protoInstance.instanceSettingsTemplateId);
            if (ist == null) {
                throw new IllegalArgumentException("Invalid instance settings template id");
            }
            // Runs before the instance or its data volume is built, so if it throws, neither is
            // created.
            cloudInstanceService.checkInstanceCreation(vn, ist);

            LogicalInstance li = new LogicalInstance();
            // Instance ids are "li-" followed by 12 generated characters.
            li.setId("li-" + SecretKeyGenerator.generate(12));
            li.setTenant(tenant);
            li.setVirtualNetwork(vn);
            li.setInstanceSettingsTemplate(ist);
            // The agent secret is 16 generated characters. It is stored encrypted when the
            // tenant's crypto setup allows it and as plain text otherwise, so the stored field can
            // hold either form.
            if (cryptoService.isAbleToEncrypt(li.getTenant())) {
                li.setPossiblyEncryptedAgentSecret(cryptoService.encrypt(li.getTenant(), SecretKeyGenerator.generate(16)));
            } else {
                li.setPossiblyEncryptedAgentSecret(SecretKeyGenerator.generate(16));
            }

            li.setLabel(protoInstance.label);
            li.setDescription(protoInstance.description);
            li.setDssNodeType(protoInstance.dssNodeType);
            li.setExternalURL(protoInstance.externalURL);
            li.setImageId(protoInstance.imageId);
            li.setSingleNodeAsInfrastructure(protoInstance.singleNodeAsInfrastructure);

            // Supplies per-tenant defaults used below whenever the matching proto field is null.
            // Any explicit value, including zero, is kept as given.
            InstanceCreationDataService.InstanceCreationData icd = this.instanceCreationDataService.getInstanceCreationData(tenantId);
            li.setAzureInstanceName(protoInstance.azureInstanceName);
            li.setAzureAvailabilityZone(protoInstance.azureAvailabilityZone);
            li.setAzurePublicIPId(protoInstance.azurePublicIPId);
            li.setAzureDataVolumeName(protoInstance.azureDataVolumeName);
            li.setAzureOSVolumeName(protoInstance.azureOSVolumeName);
            li.setAzureNicName(protoInstance.azureNicName);
            li.setAzurePublicIPName(protoInstance.azurePublicIPName);
            li.setGcpInstanceName(protoInstance.gcpInstanceName);
            li.setGcpDataVolumeName(protoInstance.gcpDataVolumeName);
            li.setAdditionalDomainNamesForCertificate(protoInstance.additionalDomainNamesForCertificate);
            li.setCloudInstanceType(protoInstance.cloudInstanceType == null ? icd.defaultCloudInstanceType : protoInstance.cloudInstanceType);
            li.setDataVolumeType(protoInstance.dataVolumeType == null ? icd.defaultDataVolumeType : protoInstance.dataVolumeType);
            li.setDataVolumeSizeGB(protoInstance.dataVolumeSizeGB == null ? icd.defaultDataVolumeSizeGB : protoInstance.dataVolumeSizeGB);
            li.setDataVolumeSizeMaxGB(protoInstance.dataVolumeSizeMaxGB == null ? icd.defaultDataVolumeSizeMaxGB : protoInstance.dataVolumeSizeMaxGB);
            li.setDataVolumeIOPS(protoInstance.dataVolumeIOPS == null ? icd.defaultDataVolumeIOPS : protoInstance.dataVolumeIOPS);
            li.setDataVolumeThroughput(protoInstance.dataVolumeThroughput == null ? icd.defaultDataVolumeThroughput : protoInstance.dataVolumeThroughput);

            // Must run after setTenant because the TENANT mode reads the tenant's key settings. It
            // also writes NONE back into protoInstance when no mode was given.
            this.setVolumeEncryption(protoInstance, settings, li);

            // Cloud tags are stored as JSON text; convertToDTO and requireReprovision parse them
            // back with CloudTagList.fromJSON before use.
            li.setCloudTags(CloudTagList.toJSON(protoInstance.cloudTags));

            // FM tags are stored as JSON text; convertToDTO parses them back as a list of strings
            // and treats blank text as an empty list.
            li.setFMTags(JSON.json(protoInstance.fmTags));
            li.setRootVolumeSizeGB(protoInstance.rootVolumeSizeGB == null ? icd.defaultRootVolumeSizeGB : protoInstance.rootVolumeSizeGB);
            li.setAwsRootVolumeType(protoInstance.awsRootVolumeType);
            li.setAwsRootVolumeIOPS(protoInstance.awsRootVolumeIOPS);
            // Same default rule as above, written with Optional: a null proto value takes the
            // tenant default.
            li.setEnableAutomatedSnapshot(Optional.ofNullable(protoInstance.enableAutomatedSnapshot).orElse(icd.defaultEnableAutomatedSnapshot));
            li.setAutomatedSnapshotPeriod(Optional.ofNullable(protoInstance.automatedSnapshotPeriod).orElse(icd.defaultAutomatedSnapshotPeriod));
            li.setAutomatedSnapshotRetention(Optional.ofNullable(protoInstance.automatedSnapshotRetention).orElse(icd.defaultAutomatedSnapshotRetention));

            logger.infoV("Logical instance created: %s", li.getId());

            // AWS snapshot restore is switched on by either a startup parameter or a feature flag,
            // and Azure restore only by a feature flag. AWS is checked first, so when both are
            // enabled and both snapshot ids are set, only the AWS snapshot is used. A disabled
            // flag or a blank snapshot id falls through to an initial volume not based on a
            // snapshot.
            final boolean awsInstanceCreateFromExternalSnapshotEnabled = DKUApp.getParams().getBoolParam("dku.fm.feature.awsinstancecreatefromexternalsnapshot.enabled", false) || FeatureFlags.isEnabled("fm.aws.instancecreatefromexternalsnapshot");
            final boolean azureInstanceCreateFromExternalSnapshotEnabled = FeatureFlags.isEnabled("fm.azure.instancecreatefromexternalsnapshot");
            if (awsInstanceCreateFromExternalSnapshotEnabled && StringUtils.isNotBlank(protoInstance.awsSnapshotId)) {
                PhysicalDataVolume pdv = cloudInstanceService.createInitialPhysicalDataVolumeFromExternalSnapshot(rwt, li, protoInstance.awsSnapshotId);
                logger.infoV("Physical data volume created: %s, based on snapshot: %s", pdv.getId(), protoInstance.awsSnapshotId);
            } else if (azureInstanceCreateFromExternalSnapshotEnabled && StringUtils.isNotBlank(protoInstance.azureSnapshotId)) {
                PhysicalDataVolume pdv = cloudInstanceService.createInitialPhysicalDataVolumeFromExternalSnapshot(rwt, li, protoInstance.azureSnapshotId);
                logger.infoV("Physical data volume created: %s, based on snapshot: %s", pdv.getId(), protoInstance.azureSnapshotId);
            } else {
                PhysicalDataVolume pdv = cloudInstanceService.createInitialPhysicalDataVolume(rwt, li);
                logger.infoV("Physical data volume created: %s", pdv.getId());
            }

            // The volume creation above receives the same transaction object, and the commit comes
            // after the instance is persisted.
            dbService.getThreadEM().persist(li);
            rwt.commit();

            // Built after commit from the entity just stored, with a freshly built image label
            // map.
            return convertToDTO(tenantId, li, buildDssImagesLabelById(settings));
        }
    }

    /**
     * Resolves the instance within the given tenant and converts it with a fresh image label map.
     */
    public PublicLogicalInstance get(String tenantId, String instanceId) {
        LogicalInstance li = instancesCRUDService.getLogicalInstanceMand(tenantId, instanceId);
        Map<String, String> dssImagesLabelById = buildDssImagesLabelById(FMApp.getFMSettingsUnsafe());
        return convertToDTO(tenantId, li, dssImagesLabelById);
    }

    /**
     * Copies every editable field of the DTO onto the stored instance and reports whether the
     * current physical instance must be reprovisioned for the change to take effect. The label
     * check passes this instance's own id, so saving without renaming does not conflict with
     * itself.
     */
    public SaveInstanceResult update(String tenantId, PublicLogicalInstance pli) throws CodedException {
        LogicalInstance li = instancesCRUDService.getLogicalInstanceMand(tenantId, pli.id);
        checkLabelUnicityAcrossVirtualNetwork(tenantId, pli.virtualNetworkId, pli.label, pli.id);

        // A missing template raises Error, not CodedException, so it falls outside the coded
        // failures this method declares.
        InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class,
                "SELECT ist from instancesettingstemplate ist where ist.id = ?1", pli.instanceSettingsTemplateId);
        if (ist == null) {
            throw new Error("unknown InstanceSettingsTemplate");
        }
        SaveInstanceResult ret = new SaveInstanceResult();
        // Must be computed before any setter below, because requireReprovision compares the stored
        // values with the incoming ones; after the copy most of them would already match.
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
        li.setDataVolumeThroughput(pli.dataVolumeThroughput);
        li.setEncryptDataVolume(pli.encryptDataVolume);
        li.setDataVolumeEncryptionKey(pli.dataVolumeEncryptionKey);
        li.setEncryptRootVolume(pli.encryptRootVolume);
        li.setSingleNodeAsInfrastructure(pli.singleNodeAsInfrastructure);
        li.setInstanceSettingsTemplate(ist);
        li.setFMTags(JSON.json(pli.fmTags));
        li.setCloudTags(CloudTagList.toJSON(pli.cloudTags));
        li.setLicenseSelectionMode(pli.licenseSelectionMode);
        // A null sublicense id leaves the current sublicense in place instead of clearing it. A
        // non-null id must name a sublicense of the instance's tenant, or an Error is raised.
        if (pli.sublicenseId != null) {
            Sublicense sl = dbService.getSingleResult(Sublicense.class,
                    "SELECT sl from sublicense sl where sl.id = ?1 and sl.tenant = ?2", pli.sublicenseId, li.getTenant());
            if (sl == null) {
                throw new Error("unknown Sublicense");
            }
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
        // Blank input is stored as null, so "  " becomes null and " rg1 " becomes "rg1".
        li.setAzureRGForSnapshots(StringUtils.stripToNull(pli.azureRGForSnapshots));
        li.setGcpAssignPublicIP(pli.gcpAssignPublicIP);
        li.setGcpPublicIPId(pli.gcpPublicIPId);
        li.setGcpZone(pli.gcpZone);
        li.setGcpPrivateIP(pli.gcpPrivateIP);
        li.setGcpInstanceName(pli.gcpInstanceName);
        li.setGcpDataVolumeName(pli.gcpDataVolumeName);
        li.setAdditionalDomainNamesForCertificate(pli.additionalDomainNamesForCertificate);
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
        // The key is replaced only when a new one is sent; the masked value produced by
        // convertToDTO, or a blank one, keeps the stored key. Even then it is written only when
        // encryption applies: for any storage mode other than INLINE_ENCRYPTED the helper returns
        // null and the stored key stays unchanged.
        if (isNewSslCertificateKeyGiven(pli)) {
            String encryptedSslCertificateKeyPEM = encryptSslCertificateKeyPEM(pli.sslCertificateKeyPEM, pli.sslCertificateKeyStorageMode, li.getTenant());
            if (encryptedSslCertificateKeyPEM != null) {
                li.setSslCertificateKeyPEM(encryptedSslCertificateKeyPEM);
            }
        }

        // Unlike create, this method opens no transaction of its own and calls persist on the
        // thread's entity manager directly.
        dbService.getThreadEM().persist(li);

        return ret;
    }

    /**
     * Holder for the password that getInitialAdminPassword returns to the caller.
     */
    static public class InitialPassword {
        public String password;
    }

    /**
     * Discards the pending password without returning it; removing a key that is absent does
     * nothing.
     */
    public void clearInitialAdminPassword(String tenantId, String instanceId) {
        synchronized (volatileAdminPasswords) {
            String key = tenantId + "__" + instanceId;
            volatileAdminPasswords.remove(key);
        }
    }

    /**
     * Hands out the pending admin password once. It is read and removed inside one synchronized
     * block, so of two concurrent callers only one gets it and the other gets the
     * IllegalStateException. An instance id not found within the tenant raises RuntimeException
     * before the map is touched.
     */
    public InitialPassword getInitialAdminPassword(String tenantId, String instanceId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        LogicalInstance li = dbService.getSingleResult(LogicalInstance.class,
                "SELECT li from logicalinstance li where li.tenant=?1 AND li.id=?2", tenant, instanceId);
        if (li == null) {
            throw new RuntimeException("Instance not found");
        }
        // The key uses the id read from the database, which equals instanceId because the query
        // filtered on it.
        String key = tenantId + "__" + li.getId();
        InitialPassword ret;
        synchronized (volatileAdminPasswords) {
            if (!volatileAdminPasswords.containsKey(key)) {
                throw new IllegalStateException("Initial password is no longer available. It has already been retrieved or FM server has been recently restarted.");
            }
            ret = new InitialPassword();
            ret.password = volatileAdminPasswords.get(key);
            volatileAdminPasswords.remove(key);
        }
        return ret;
    }

    /**
     * Takes the secrets an instance agent reports. The admin API key is encrypted when the tenant
     * allows it, and the transaction is committed only when a key is present. The admin password
     * never goes to the database, only to the in-memory map, where it replaces any earlier entry
     * for the same instance.
     */
    public void registerInstanceSecrets(String tenantId, String instanceId, AgentAPIController.InstanceSecrets secrets) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            LogicalInstance li = instancesCRUDService.getLogicalInstanceMand(tenantId, instanceId);
            if (secrets.adminAPIKey != null) {
                if (cryptoService.isAbleToEncrypt(li.getTenant())) {
                    li.setPossiblyEncryptedAdminAPIKey(cryptoService.encrypt(li.getTenant(), secrets.adminAPIKey));
                } else {
                    li.setPossiblyEncryptedAdminAPIKey(secrets.adminAPIKey);
                }
                rwt.getThreadEM().persist(li);
                rwt.commit();
            }
        }
        // Runs after the transaction block, so a password is kept even when no API key was sent.
        if (secrets.adminPassword != null) {
            String key = tenantId + "__" + instanceId;
            synchronized (volatileAdminPasswords) {
                volatileAdminPasswords.put(key, secrets.adminPassword);
            }
        }
    }

    /**
     * Records the heartbeat time and state, then checks disk usage against the cloud's
     * over-capacity ratio. If the volume is grown, it queues a GROW_FILESYSTEM command for the
     * agent.
     */
    public void onHeartbeatReceived(String tenantId, String instanceId, AgentAPIController.HeartbeatState hs) {
        PhysicalInstance pi = instancesCRUDService.getPhysicalInstanceMand(tenantId, instanceId);
        logger.infoV("Updating instance heartbeat=%s liId=%s (%s)", tenantId, instanceId, JSON.log(hs));
        // The heartbeat is committed in its own transaction before the growth check, so a failure
        // while growing does not undo the recorded heartbeat.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            pi.setLastHeartbeatTimestamp(System.currentTimeMillis());
            pi.setLastHeartbeatState(JSON.json(hs));
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
        LogicalInstance li = pi.getLogicalInstance();
        // Divides bytes used by the configured volume size in bytes. The 1024L literal makes the
        // product long, so a 100 GB volume gives 107374182400 bytes instead of overflowing int;
        // with 85 GiB used on it the ratio is 0.85.
        double diskUsageRatio = (double) hs.bytesUsed / (1024L * 1024 * 1024 * li.getDataVolumeSizeGB());
        logger.infoV("Computed disk usage ratio tenantId=%s liId=%s size=%d sizeMax=%d ratio=%f", tenantId, instanceId, li.getDataVolumeSizeGB(), li.getDataVolumeSizeMaxGB(), diskUsageRatio);
        CloudStaticData csd = FMApp.getCloudStaticData(FMApp.getFMSettingsUnsafe().cloud);
        // Growth is attempted only when the ratio reaches the threshold and the current size is
        // still below the maximum. With a threshold of 0.8 and ratio 0.85, size 100 against max
        // 100 does nothing, while max 200 triggers a grow.
        if ((csd.dataVolumeSettings.defaultOverCapacityRatio <= diskUsageRatio) && (li.getDataVolumeSizeGB() < li.getDataVolumeSizeMaxGB())) {
            logger.infoV("Disk instance usage is over %f, try to grow disk", diskUsageRatio);
            // The growth factor comes from the cloud's static data. The file system command is
            // queued only when growPhysicalDataVolume returns true, and its id is "ac-" plus 8
            // generated characters.
            if (cloudInstanceService.growPhysicalDataVolume(li, csd.dataVolumeSettings.defaultGrowthFactor)) {

                InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
                ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
                ac.type = InstanceAgentActionsQueueService.AgentCommandType.GROW_FILESYSTEM;
                instanceAgentActionsQueueService.enqueueCommand(null, tenantId, instanceId, ac);
            }
        }
    }

    /**
     * Resolves the instance within the tenant and returns the current directory for its virtual
     * network. The lookup depends only on the tenant and network ids, so instances on the same
     * network get the same directory.
     */
    public NodesDirectory getNodesDirectory(String tenantId, String instanceId) {
        LogicalInstance li = instancesCRUDService.getLogicalInstanceMand(tenantId, instanceId);
        return nodesDirectoryUpdateService.getCurrentNodesDirectory(tenantId, li.getVirtualNetwork().getId());
    }

    /**
     * Creation variant: passes a null id, so no existing instance is excluded from the comparison.
     */
    private void checkLabelUnicityAcrossVirtualNetwork(String tenantId, String virtualNetworkId, String label) throws CodedException {
        checkLabelUnicityAcrossVirtualNetwork(tenantId, virtualNetworkId, label, null);
    }

    /**
     * Rejects a label already used by another instance of the tenant on the same virtual network.
     * Labels match ignoring case, so "Prod" clashes with "prod". A blank existing label clashes
     * only with a blank new one, so a network can hold at most one unlabeled instance. A non-blank
     * existing label never matches a null new label, because equalsIgnoreCase(null) is false. With
     * a null nodeId the first filter keeps every instance, since p.getId().equals(null) is false.
     */
    private void checkLabelUnicityAcrossVirtualNetwork(String tenantId, String virtualNetworkId, String label, String nodeId) throws CodedException {
        if (instancesCRUDService.listInternal(tenantId).stream()
                .filter(p -> !p.getId().equals(nodeId))
                .filter(p -> p.getVirtualNetwork().getId().equals(virtualNetworkId))
                .anyMatch(p -> StringUtils.isBlank(p.getLabel()) ? StringUtils.isBlank(label) : p.getLabel().equalsIgnoreCase(label))) {
            throw new CodedException(FMServerCodes.ERR_INSTANCE_LABEL_DUPLICATE, "An instance with the name '" + label + "' already exists in your virtual network.  Please choose an unique name.");
        }
    }

    /**
     * Reports whether saving pli would change settings that take effect only on a new physical
     * instance: image, machine type, template, per-cloud addresses and resource names, certificate
     * settings, data volume size and cloud tags. It is false whenever the instance has no current
     * physical instance, because the && stops there.
     */
    private boolean requireReprovision(LogicalInstance li, PublicLogicalInstance pli) {
        // A null list of extra domain names counts as empty, and stored tags are parsed from JSON
        // before comparison. Of the data volume settings, only the size is compared. A new
        // certificate key counts only when its encrypted form differs from the stored value;
        // outside INLINE_ENCRYPTED mode that form is null.
        return li.getCurrentPhysicalInstance() != null && (!Objects.equals(li.getImageId(), pli.imageId)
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
                || !Objects.equals(li.getAdditionalDomainNamesForCertificate(), Optional.ofNullable(pli.additionalDomainNamesForCertificate).orElse(List.of()))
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

                || (isNewSslCertificateKeyGiven(pli)
                    && !Objects.equals(li.getSslCertificateKeyPEM(), encryptSslCertificateKeyPEM(pli.sslCertificateKeyPEM, pli.sslCertificateKeyStorageMode, li.getTenant())))
                || !Objects.equals(li.getDataVolumeSizeGB(), pli.dataVolumeSizeGB)
                || !Objects.equals(CloudTagList.fromJSON(li.getCloudTags()), pli.cloudTags));
    }

    /**
     * A blank or all-asterisk key is the masked stored key sent back, not a new one.
     */
    private static boolean isNewSslCertificateKeyGiven(PublicLogicalInstance pli) {
        // A PEM text keeps characters after the asterisks are removed and counts as new, while
        // "************" becomes empty and does not count.
        return StringUtils.isNotBlank(pli.sslCertificateKeyPEM) && pli.sslCertificateKeyPEM.replaceAll("\\*", "").length() > 0;
    }

    /**
     * Returns the encrypted PEM only for a non-blank key in INLINE_ENCRYPTED mode, and null in
     * every other case. update treats null as nothing to store.
     */
    private String encryptSslCertificateKeyPEM(String sslCertificateKeyPEM, LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode, Tenant tenant) {
        String pliSslCertificateKeyPEM;
        if (StringUtils.isNotBlank(sslCertificateKeyPEM) && sslCertificateKeyStorageMode == LogicalInstance.CustomCertificateKeyStorageMode.INLINE_ENCRYPTED) {
            logger.info("Encrypting the key");
            pliSslCertificateKeyPEM = cryptoService.encrypt(tenant, sslCertificateKeyPEM);
        } else {
            pliSslCertificateKeyPEM = null;
        }
        return pliSslCertificateKeyPEM;
    }

    /**
     * Maps an entity to the published DTO. Besides the entity, it reads the load balancer service,
     * FM settings and the admin password map, so two calls for the same stored instance can give
     * different results. The image label map is passed in so that list can share one map across
     * many instances.
     */
    private PublicLogicalInstance convertToDTO(String tenantId, LogicalInstance li, Map<String, String> dssImagesLabelById) {
        PublicLogicalInstance pli = new PublicLogicalInstance();

        VirtualNetwork vn = li.getVirtualNetwork();
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        Optional<LogicalLoadBalancer> loadBalancerOptional = loadBalancersCRUDService.getLoadBalancer(li.getId());

        pli.id = li.getId();
        pli.virtualNetworkId = vn.getId();
        pli.dssNodeType = li.getDssNodeType();
        pli.externalURL = li.getExternalURL();
        // Load balancer fields stay null unless a load balancer exists for this instance and has a
        // current physical load balancer. The link uses http when the balancer has no certificate
        // and https otherwise, followed by the FQDN built from the mapping's subdomain. findAny
        // takes one mapping for this instance and yields null if none matches.
        loadBalancerOptional.ifPresent(loadBalancer -> {
            if (loadBalancer.getCurrentPhysicalLoadBalancer() != null) {
                pli.loadBalancerId = loadBalancer.getId();
                pli.loadBalancerName = loadBalancer.getName();
                String protocol = loadBalancer.getCertificateMode() == CertificateMode.NO_CERTIFICATE ? "http" : "https";
                pli.linkViaLoadBalancer = loadBalancer.getLoadBalancerNodeMapping()
                        .stream()
                        .filter(m -> m.getLogicalInstance().getId().equals(li.getId()))
                        .map(m -> protocol + "://" + LoadBalancerUtils.getFQDN(m.getSubdomainOrFQDN(), loadBalancer, fqdnService))
                        .findAny().orElse(null);
            }
        });
        pli.instanceSettingsTemplateId = ist.getId();
        pli.label = li.getLabel();
        pli.description = li.getDescription();
        pli.imageId = li.getImageId();
        // Null when the image id is not among the images configured for the current cloud.
        pli.imageLabel = dssImagesLabelById.get(li.getImageId());
        pli.cloudInstanceType = li.getCloudInstanceType();
        pli.dataVolumeType = li.getDataVolumeType();
        pli.dataVolumeIOPS = li.getDataVolumeIOPS();
        pli.dataVolumeThroughput = li.getDataVolumeThroughput();
        pli.dataVolumeSizeGB = li.getDataVolumeSizeGB();
        pli.dataVolumeSizeMaxGB = li.getDataVolumeSizeMaxGB();
        pli.encryptDataVolume = li.getEncryptDataVolume();
        pli.dataVolumeEncryptionKey = li.getDataVolumeEncryptionKey();
        pli.encryptRootVolume = li.getEncryptRootVolume();
        // A null stored flag is reported as true.
        pli.singleNodeAsInfrastructure = li.getSingleNodeAsInfrastructure() == null || li.getSingleNodeAsInfrastructure();

        String fmTags = li.getFMTags();
        // A blank or null tag string gives an empty list instead of being parsed.
        pli.fmTags = StringUtils.isNotBlank(fmTags) ? JSON.parse(fmTags, new TypeToken<List<String>>() {
        }) : Collections.emptyList();

        pli.cloudTags = CloudTagList.fromJSON(li.getCloudTags());
        // Inherited tags can depend on the load balancer, so the Optional looked up above is
        // passed on.
        pli.inheritedCloudTags = li.getInheritedCloudTags(loadBalancerOptional);

        pli.licenseSelectionMode = li.getLicenseSelectionMode();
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
        // The AWS region comes from the network, falling back to the default in the settings; the
        // Azure region is read from the network as is.
        pli.awsRegion = vn.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        pli.azureRGForSnapshots = li.getAzureRGForSnapshots();
        pli.azureAvailabilityZone = li.getAzureAvailabilityZone();
        pli.azureAssignElasticIP = li.isAzureAssignPublicIP();
        pli.azurePublicIPId = li.getAzurePublicIPId();
        pli.azurePrivateIP = li.getAzurePrivateIP();
        pli.azureInstanceName = li.getAzureInstanceName();
        pli.azurePublicIPName = li.getAzurePublicIPName();
        pli.azureDataVolumeName = li.getAzureDataVolumeName();
        pli.azureOSVolumeName = li.getAzureOSVolumeName();
        pli.azureNicName = li.getAzureNicName();
        pli.azureRegion = vn.getAzureRegion();
        pli.gcpAssignPublicIP = li.isGcpAssignPublicIP();
        pli.gcpPublicIPId = li.getGcpPublicIPId();
        pli.gcpZone = li.getGcpZone();
        pli.gcpPrivateIP = li.getGcpPrivateIP();
        pli.gcpInstanceName = li.getGcpInstanceName();
        pli.gcpDataVolumeName = li.getGcpDataVolumeName();
        pli.additionalDomainNamesForCertificate = li.getAdditionalDomainNamesForCertificate();
        pli.sslCertificatePEM = li.getSslCertificatePEM();
        // The stored key is never sent out: a stored key shows as twelve asterisks and no key as
        // an empty string. isNewSslCertificateKeyGiven treats this mask as no new key when the DTO
        // is saved back through update.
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
        // Only whether a password is pending is exposed, not its value; the key has the same
        // format that registerInstanceSecrets uses.
        String key = tenantId + "__" + li.getId();
        synchronized (volatileAdminPasswords) {
            if (volatileAdminPasswords.containsKey(key)) {
                pli.hasInitialAdminPassword = true;
            }
        }
        // Blank labels fall back to ids, and a blank resource group for created resources falls
        // back to the network's main resource group.
        pli.virtualNetworkLabel = StringUtils.isBlank(vn.getLabel()) ? vn.getId() : vn.getLabel();
        pli.resourceGroupForCreatedResources = StringUtils.isBlank(vn.getAzureRgNameForCreatedResources()) ? vn.getAzureRgName() : vn.getAzureRgNameForCreatedResources();
        pli.instanceSettingsTemplateLabel = StringUtils.isBlank(ist.getLabel()) ? ist.getId() : ist.getLabel();

        return pli;
    }

    /**
     * Turns the requested encryption mode into the instance's data and root volume flags and key
     * for the configured cloud. Every case sets both volume flags to the same value, and only the
     * data volume gets a key. DEFAULT_KEY leaves the key field untouched.
     */
    private void setVolumeEncryption(PublicProtoLogicalInstance protoInstance, FMSettings settings, LogicalInstance li) {
        // A missing mode becomes NONE and is written into protoInstance itself, so the caller's
        // object changes too.
        if (protoInstance.volumesEncryption == null) {
            protoInstance.volumesEncryption = PublicProtoLogicalInstance.VolumeEncryptionMode.NONE;// default when no mode is given
        }
        // A cloud value without a case here sets nothing.
        switch (settings.cloud) {
            case AWS -> {
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                    }
                    case TENANT -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(li.getTenant().getAwsCMKId());
                    }
                    case CUSTOM -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                    }
                    case NONE -> {
                        li.setEncryptDataVolume(false);
                        li.setEncryptRootVolume(false);
                    }
                }
            }
            // Azure accepts only DEFAULT_KEY or CUSTOM. Because a missing mode was turned into
            // NONE above, an Azure request must name a mode, or creation fails with
            // UnsupportedOperationException.
            case AZURE -> {
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                    }
                    case TENANT, NONE ->
                            throw new UnsupportedOperationException("Cannot encrypt with TENANT or NONE on Azure");
                    case CUSTOM -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                    }
                }
            }
            case GCP -> {
                switch (protoInstance.volumesEncryption) {
                    case DEFAULT_KEY -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                    }
                    // Builds a key resource name from the tenant's settings. The project is the
                    // one from the tenant's cloud account, or projectId from FM settings when that
                    // is blank. Project p1, location l1, key ring kr, key ck and version 3 give
                    // projects/p1/locations/l1/keyRings/kr/cryptoKeys/ck/cryptoKeyVersions/3; with
                    // no version the name ends at /cryptoKeys/ck.
                    case TENANT -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        String tenantProjectId = StringUtils.defaultIfBlank(li.getTenant().getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()).getGcpProjectId(),
                                settings.gcpSettings.projectId
                        );
                        String cryptoKeyVersionSuffix = StringUtils.isBlank(li.getTenant().getGcpCryptoKeyVersion()) ? "" : "/cryptoKeyVersions/" + li.getTenant().getGcpCryptoKeyVersion();
                        li.setDataVolumeEncryptionKey(
                                String.format("projects/%s/locations/%s/keyRings/%s/cryptoKeys/%s%s",
                                        tenantProjectId,
                                        li.getTenant().getGcpLocationId(),
                                        li.getTenant().getGcpKeyRing(),
                                        li.getTenant().getGcpCryptoKey(),
                                        cryptoKeyVersionSuffix));
                    }
                    case CUSTOM -> {
                        li.setEncryptDataVolume(true);
                        li.setEncryptRootVolume(true);
                        li.setDataVolumeEncryptionKey(protoInstance.volumesEncryptionKey);
                    }
                    case NONE -> {
                        li.setEncryptDataVolume(false);
                        li.setEncryptRootVolume(false);
                    }
                }
            }
        }
    }

    /**
     * Maps each image id configured for the settings' cloud to its label. If two images share an
     * id, the later one in the list wins because put overwrites.
     */
    private static Map<String, String> buildDssImagesLabelById(FMSettings settings) {
        Map<String, String> dssImagesLabelById = new HashMap<>();
        for (InstanceImagesSettings.InstanceImage ii : FMApp.getInstanceImagesSettings(settings.cloud).images) {
            dssImagesLabelById.put(ii.id, ii.label);
        }
        return dssImagesLabelById;
    }
}
