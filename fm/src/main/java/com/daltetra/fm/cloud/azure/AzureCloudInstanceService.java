/*
 * Runs the Azure side of a DSS instance's lifecycle. It creates, snapshots, restores and deletes
 * managed data disks, and builds a VM with its NIC, optional public IP, managed identities and DNS
 * A record. It then starts, deallocates, restarts, terminates and reports on that VM. Database
 * rows (PhysicalDataVolume, PhysicalInstance and their creation-state snapshots) are written
 * either in the caller's ReadWriteTransaction or in short transactions opened here, while every
 * cloud call goes through tenant-scoped or FM-wide clients from AzureClientService. A data volume
 * must exist before createPhysicalInstance runs, because the VM attaches that disk by its stored
 * Azure id. Managed identities are switched around instance startup:
 * configurePhysicalInstanceBeforeStartupPhase puts the startup identity in place, and
 * configurePhysicalInstanceAfterStartupPhase replaces it with the runtime one.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.utils.DnsUtils;
import com.microsoft.azure.CloudException;
import com.microsoft.azure.management.compute.CachingTypes;
import com.microsoft.azure.management.compute.Disk;
import com.microsoft.azure.management.compute.DiskSkuTypes;
import com.microsoft.azure.management.compute.DiskStorageAccountTypes;
import com.microsoft.azure.management.compute.Disks;
import com.microsoft.azure.management.compute.Encryption;
import com.microsoft.azure.management.compute.EncryptionType;
import com.microsoft.azure.management.compute.ImageReference;
import com.microsoft.azure.management.compute.PowerState;
import com.microsoft.azure.management.compute.Snapshot;
import com.microsoft.azure.management.compute.Snapshots;
import com.microsoft.azure.management.compute.StorageAccountTypes;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.VirtualMachineDataDisk;
import com.microsoft.azure.management.compute.VirtualMachineSizeTypes;
import com.microsoft.azure.management.compute.VirtualMachines;
import com.microsoft.azure.management.dns.DnsZone;
import com.microsoft.azure.management.dns.ZoneType;
import com.microsoft.azure.management.msi.Identities;
import com.microsoft.azure.management.msi.Identity;
import com.microsoft.azure.management.network.NetworkInterface;
import com.microsoft.azure.management.network.NicIPConfiguration;
import com.microsoft.azure.management.network.PublicIPAddress;
import com.microsoft.azure.management.resources.fluentcore.arm.ResourceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureCloudInstanceService implements CloudInstanceServiceInterface {
    /**
     * Spring-injected collaborators. clientService supplies the per-tenant Azure clients (disks,
     * snapshots, NICs, VMs, identities, DNS) and the FM-wide DNS client, so which tenant a cloud
     * call touches depends entirely on which getter and tenant are used.
     */
    @Autowired private AzureClientService clientService;
    @Autowired private DatabaseAccessService dbService;
    @Autowired private InstancesCRUDService instancesService;
    @Autowired private InstancesEventLogService eventsLogService;
    /**
     * Used only for VHD image references, to turn them into a managed image resource id before the
     * VM is defined.
     */
    @Autowired private AzureImageCacheService imageCacheService;

    /**
     * Azure-specific bootstrap fields added to the base info. generateFMInfo fills them and passes
     * the object to CloudInstanceServiceUtils.generateUserData, whose result becomes the VM custom
     * data, so a new field reaches the instance only if generateFMInfo sets it.
     */
    static class AzureInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
        String azureSSLCertificateSecretName;
        String azureSSLCertificateSecretVersion;
        String azureKeyvaultURL;
        String azureSSLCertificateName;
        String azureSSLCertificateVersion;
        InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
        /**
         * Holds the client id, not the resource id, of the identity picked in generateFMInfo; it
         * stays null when none of the three candidate identities is set.
         */
        String azureUserAssignedManagedServiceClientId;
        /**
         * Set from the template after the HTTPS switch, as is runtimeManagedIdentity below, for
         * every strategy that does not throw.
         */
        boolean restrictAzureMetadataServerAccess;
        String runtimeManagedIdentity;
    }

    /**
     * Root user name given to every VM built here, paired with the template SSH key in
     * createPhysicalInstance.
     */
    private static final String vmUserName = "centos";

    /**
     * Builds the VM bootstrap info in three steps: base fields from fillFMInfo, then certificate
     * data chosen by the network HTTPS strategy, then template identity settings. For SELF_SIGNED
     * and LETSENCRYPT, the instance DNS name joins the certificate names only under the two cloud
     * DNS strategies, since dnsZone is null for the others. CUSTOM_CERTIFICATE copies key vault
     * coordinates and resolves an identity client id. AWS_ACM_PCA throws NotImplementedException,
     * and a strategy matching no case adds no certificate data.
     */
    private AzureInstanceUserDataFMInfo generateFMInfo(FMSettings settings, DnsZone dnsZone, LogicalInstance li) {
        AzureInstanceUserDataFMInfo fmInfo = new AzureInstanceUserDataFMInfo();
        CloudInstanceServiceUtils.fillFMInfo(fmInfo, settings, li);

        switch(li.getVirtualNetwork().getHttpsStrategy()) {
            case SELF_SIGNED:
            case LETSENCRYPT:
                switch (li.getVirtualNetwork().getDnsStrategy()) {
                    case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                        fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), dnsZone.name()));
                        break;
                    case FM_MANAGED_CLOUD_DNS_SERVICE:
                        // Tenant subzone is the tenant id with hyphens removed, lower-cased in a
                        // fixed locale, so id "Ab-12-Cd" gives "ab12cd". The same rule is used
                        // when the record is written, reported and removed.
                        String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                        // The certificate name joins label, tenant subzone and FM zone name,
                        // matching the record createPhysicalInstance writes in the FM zone.
                        fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), subzone, dnsZone.name()));
                        break;
                }
                // Extra names from the logical instance are added in both HTTPS cases, even when
                // the DNS strategy contributed no name.
                fmInfo.domainNamesForCertificate.addAll(li.getAdditionalDomainNamesForCertificate());
                // Boolean.parseBoolean is true only for "true" in any letter case. An unset
                // variable yields null and therefore false.
                fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
                fmInfo.contactMail = li.getVirtualNetwork().getContactMail();
                break;
            case CUSTOM_CERTIFICATE:
                fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
                fmInfo.azureSSLCertificateSecretName = li.getAzureSSLCertificateSecretName();
                fmInfo.azureSSLCertificateSecretVersion = li.getAzureSSLCertificateSecretVersion();
                fmInfo.azureKeyvaultURL = li.getAzureKeyvaultUrl();
                fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
                fmInfo.azureSSLCertificateName = li.getAzureSSLCertificateName();
                fmInfo.azureSSLCertificateVersion = li.getAzureSSLCertificateVersion();
                fmInfo.azureSSLCertificateContentType = li.getAzureSSLCertificateContentType();
                // user assigned managed identity
                Identities dssIdentities = clientService.getDSSIdentities(li.getTenant());
                String managedIdentityForStartup = null;
                if (StringUtils.isNotBlank(li.getAzureUserAssignedManagedServiceIdentity())) {
                    // Override with instance identity (attached at creation)
                    managedIdentityForStartup = li.getAzureUserAssignedManagedServiceIdentity();
                } else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupManagedIdentity())) {
                    // Else use startup identity if any
                    managedIdentityForStartup = li.getInstanceSettingsTemplate().getStartupManagedIdentity();
                } else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getRuntimeManagedIdentity())) {
                    // Else use runtime identity if any
                    managedIdentityForStartup = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
                }
                // When all three candidates are blank, nothing is looked up and the client id
                // stays null.
                if (managedIdentityForStartup != null) {
                    Identity identity = dssIdentities.getById(managedIdentityForStartup);
                    fmInfo.azureUserAssignedManagedServiceClientId = identity.clientId();
                }
                break;
            case AWS_ACM_PCA:
                throw new NotImplementedException();
        }
        // Applied after the switch, so these two template values are sent regardless of which
        // HTTPS strategy matched.
        fmInfo.restrictAzureMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAzureMetadataServerAccess();
        fmInfo.runtimeManagedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        return fmInfo;
    }

    /**
     * Creates an empty managed data disk, then records it as a PhysicalDataVolume in the caller's
     * transaction rwt. Nothing is committed here, so the caller must commit for the row and its
     * creation-state snapshot to persist. The disk goes into the group from
     * getResourceGroupForCreatedResources under the configured data volume name, or a generated
     * one.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(ReadWriteTransaction rwt, LogicalInstance li) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        logger.infoV("Creating initial physical data volume in %s resource group", resourceGroupForCreatedResources);
        // The stored data volume type string picks the disk SKU through
        // DiskStorageAccountTypes.fromString; createPhysicalInstance later reuses the same string
        // for the OS disk type.
        Disk dataDisk = clientService.getDSSDisksClient(li.getTenant())
            .define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
            .withRegion(settings.azureSettings.regionId)
            .withExistingResourceGroup(resourceGroupForCreatedResources)
            .withData()
            .withSizeInGB(li.getDataVolumeSizeGB())
            .withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))
            .withTags(AzureUtils.getTagsForResource(li, "Datadir for " + li.getLabel() + " (DSS managed by FM)"))
            .create();

        // continue all of these updates in the same TX
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        // Records in the creation state the image reference resolved for the configured region,
        // the same lookup createPhysicalInstance performs when choosing the VM image.
        pics.setAzureImageId(FMApp.getInstanceImagesSettings(Cloud.AZURE).get(li.getImageId()).getAzureImageReferenceForRegion(settings.azureSettings.regionId).reference);

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        // Database id is "pdv-" plus SecretKeyGenerator.generate(8). The Azure disk is linked
        // through azureDiskId, not through this id.
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAzureDiskId(dataDisk.id());
        pdv.setCreationState(pics);
        // pics is persisted first because pdv refers to it as its creation state.
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);
        return pdv;
    }

    /**
     * Always throws UnsupportedOperationException; on Azure, only FM snapshot rows restored
     * through createPhysicalDataVolumeFromSnapshot can seed a data disk.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
        throw new UnsupportedOperationException("This feature is not supported for Azure instances");
    }

    /**
     * Returns the configured name when it is non-blank. Otherwise it builds "dss-<label>-<type>-"
     * plus SecretKeyGenerator.generate(8), dropping every label character that is not an ASCII
     * letter, digit or hyphen. For example, label "My Lab_2" and type "nic" give "dss-MyLab2-nic-"
     * followed by the generated key. A generated name differs on each call, so a caller needing
     * the same name twice must keep the result.
     */
    private String getResourceName(String resourceName, LogicalInstance li, String resourceType) {
        return StringUtils.isBlank(resourceName) ? ("dss-" + li.getLabel().replaceAll("[^a-zA-Z0-9\\-]", "") + "-" + resourceType + "-" + SecretKeyGenerator.generate(8)) : resourceName;
    }

    /**
     * Uses the network's resource group for created resources when it is set and non-blank,
     * otherwise the network's own resource group.
     */
    private String getResourceGroupForCreatedResources(VirtualNetwork vn) {
        return StringUtils.defaultIfBlank(vn.getAzureRgNameForCreatedResources(), vn.getAzureRgName());
    }

    /**
     * Restores a data disk from an FM snapshot row. When the instance has a configured disk name,
     * an existing disk of that name in the target group is deleted first so the new disk can reuse
     * the name. With no configured name, a generated name is used and nothing is deleted. The new
     * disk is tagged with the FM snapshot id, sized from the instance setting, and its
     * PhysicalDataVolume is added to the caller's transaction uncommitted.
     */
    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
        // An unknown snapshot id fails here, before any cloud call is made.
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        if (dvs == null) {
            throw new IllegalStateException("Snapshot cannot be found: " + snapshotId);
        }

        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        logger.infoV("Creating physical data volume in %s resource group", resourceGroupForCreatedResources);
        Disks disks = clientService.getDSSDisksClient(li.getTenant());
        // A null result from getByResourceGroup means there is no disk to replace.
        Disk previous = li.getAzureDataVolumeName() != null ? disks.getByResourceGroup(resourceGroupForCreatedResources, li.getAzureDataVolumeName()) : null;
        if (previous != null) {
            // Deleting first frees the name for the new definition; from this point the previous
            // data survives only in the snapshot.
            disks.deleteById(previous.id());
        }
        Disk dataDisk = disks
            .define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
            .withRegion(FMApp.getFMSettingsUnsafe().azureSettings.regionId)
            .withExistingResourceGroup(resourceGroupForCreatedResources)
            .withLinuxFromSnapshot(dvs.getAzureSnapshotId())
            .withSizeInGB(li.getDataVolumeSizeGB())
            .withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))
            .withTags(AzureUtils.getTagsForResource(li,
                "Datadir for " + li.getLabel() + " (DSS managed by FM)",
                new CloudTagList()
                    .with("fm:restoredFromFMSnapshotId", dvs.getId())
                ))
            .create();

        // continue all of these updates in the same TX
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        // Same row layout as createInitialPhysicalDataVolume, except that the creation state gets
        // no image id here.
        PhysicalDataVolume pdv = new PhysicalDataVolume();
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAzureDiskId(dataDisk.id());
        pdv.setCreationState(pics);
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);
        return pdv;
    }

    /**
     * Snapshots the instance's current data disk and returns a DataVolumeSnapshot that is not
     * persisted here; the caller must store it. Incremental mode is on unless property
     * dku.fm.azure.incrementalSnapshot holds something other than "true" in any letter case.
     */
    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
        // getVolume supplies the current volume; without one there is no disk to snapshot.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }
        long now = System.currentTimeMillis();
        // Only spaces are replaced, and the text is lower-cased, so "Before Upgrade" becomes
        // "before-upgrade". The tags and the returned row keep the original description.
        String azureValidDescription = description.replaceAll(" ", "-").toLowerCase();
        String snapshotId = String.format("fm-snap-%s-%s-%s", li.getId(), azureValidDescription, DKUDateUtils.isoFormatFileFriendlyLocal(now));
        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        boolean enableIncrementalSnapshot = Boolean.parseBoolean(DKUApp.getProperty("dku.fm.azure.incrementalSnapshot", "true"));
        logger.info("Create physical data volume " + (enableIncrementalSnapshot ? "incremental" : "full") + " snapshot: " + snapshotId + " in " + resourceGroupForCreatedResources + " resource group");
        Snapshot diskSnapshot;
        try {
            diskSnapshot = clientService.getDSSSnapshotsClient(li.getTenant())
                    .define(snapshotId)
                    .withRegion(FMApp.getFMSettingsUnsafe().azureSettings.regionId)
                    .withExistingResourceGroup(resourceGroupForCreatedResources)
                    .withDataFromDisk(pdv.getAzureDiskId())
                    .withIncremental(enableIncrementalSnapshot)
                    .withTags(AzureUtils.getTagsForResource(li,
                            "Snapshot of " + li.getLabel() + " (DSS managed by FM)",
                            new CloudTagList()
                                    .with("fm:snapshotType", snapshotType)
                                    .with("fm:reasonForSnapshot", description)
                            ))
                    .create();
        } catch (CloudException e) {
            // Any CloudException from the snapshot call, whatever its cause, surfaces as
            // VolumeNotFoundException carrying the source disk id.
            throw new VolumeNotFoundException(pdv.getAzureDiskId(), e);
        }

        DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        dvs.setId("dvs-" + SecretKeyGenerator.generate(12));
        dvs.setLogicalInstance(li);
        dvs.setAzureSnapshotId(diskSnapshot.id());
        dvs.setCreationDate(now);
        dvs.setSnapshotType(snapshotType);
        dvs.setDescription(description);
        return dvs;
    }

    /**
     * Removes only the Azure snapshot by its stored id; the DataVolumeSnapshot row is left to the
     * caller.
     */
    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
        Snapshots snapshotsClient = clientService.getDSSSnapshotsClient(logicalInstance.getTenant());
        snapshotsClient.deleteById(dataVolumeSnapshot.getAzureSnapshotId());
    }

    /**
     * Removes only the Azure disk by its stored id; the PhysicalDataVolume row is left to the
     * caller.
     */
    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
        Disks disksClient = clientService.getDSSDisksClient(logicalInstance.getTenant());
        disksClient.deleteById(physicalDataVolume.getAzureDiskId());
    }

    /**
     * The log tail builder is not used; creation delegates straight to the single-argument
     * overload.
     */
    @Override
    public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException, InterruptedException {
        return createPhysicalInstance(li);
    }

    /**
     * The managed identities of the template must exist for the tenant.
     */
    @Override
    public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
        // Both template identities are checked against the identities client of the network's
        // tenant, so an identity unknown to that tenant fails here rather than during VM creation.
        Identities identities = clientService.getDSSIdentities(vn.getTenant());
        checkIdentity(ist.getStartupManagedIdentity(), identities, vn.getCloudAccountOrVirtualCloudAccount().getLabel());
        checkIdentity(ist.getRuntimeManagedIdentity(), identities, vn.getCloudAccountOrVirtualCloudAccount().getLabel());
    }

    /**
     * A null or empty id passes without a lookup, but a whitespace-only id is looked up, since
     * this uses isEmpty and not isBlank. A null lookup result throws inside the try and is caught
     * by the catch below, so that case also ends as an IllegalArgumentException with the first
     * message appended. Any client error is turned into the same exception.
     */
    private void checkIdentity(String identity, Identities identities, String cloudAccount) {
        if (StringUtils.isEmpty(identity)) {
            return;
        }
        try {
            Identity id = identities.getById(identity);
            if (id == null) {
                throw new IllegalArgumentException("The managed identity '" + identity + "' was not found when using the network cloud account '" + cloudAccount + "'");
            }
        } catch (Exception exc) {
            throw new IllegalArgumentException("The managed identity '" + identity + "' was not found when using the network cloud account '" + cloudAccount + "': " + exc.getMessage());
        }
    }

    /**
     * Reads the size from Azure on every call; nothing is cached on the row.
     */
    @Override
    public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {
        return clientService.getDSSSnapshotsClient(dvs.getLogicalInstance().getTenant()).getById(dvs.getAzureSnapshotId()).sizeInGB();
    }

    /**
     * Builds the VM for a logical instance whose data volume already exists, and returns the new
     * physical instance id. Steps run in this order: validation, PhysicalInstance row commit, NIC,
     * VM, optional disk encryption, event logs, VM id stored on the row, DNS record. A failure
     * after the first commit leaves the row without a VM id, because that id is stored only near
     * the end.
     */
    @SuppressWarnings("resource")
    public String createPhysicalInstance(LogicalInstance li) throws MessagingException, IOException, InterruptedException {
        // The data disk must already have been created by one of the data volume methods above.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }

        // Forces the possibly lazy tenant to load now, before it is used to obtain every
        // per-tenant client below.
        Hibernate.initialize(li.getTenant());
        Tenant tenant = li.getTenant();
        assert tenant != null;
        FMSettings settings = FMApp.getFMSettingsUnsafe();

        // Resolving the zone first makes a missing zone throw ApplicativeException before any row
        // or cloud resource exists. For strategies other than the two cloud DNS ones it yields
        // null.
        DnsZone dnsZone = getDNSZone(li, settings);

        // check the ssh key before creating anything
        String azureSshKey = li.getInstanceSettingsTemplate().getAzureSshKey();
        // Checked before any row or resource is created, so a template without a key fails with
        // nothing to undo.
        if (StringUtils.isBlank(azureSshKey)) {
            throw new ApplicativeException("Missing SSH key", "An SSH key must be set in instance template: " + li.getInstanceSettingsTemplate().getLabel());
        }

        // Id is "pi-" plus SecretKeyGenerator.generate(12); it also goes into the VM tag
        // fm:physicalInstanceId and the event log.
        String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);
        logger.info("Creating the physical instance: " + physicalInstanceId);
        // Committed in its own transaction before any cloud call, so the row exists even if a
        // later step throws.
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
            PhysicalInstance pi = new PhysicalInstance();
            pi.setId(physicalInstanceId);
            pi.setLogicalInstance(li);
            pi.setCreationState(pics);
            rwt.getThreadEM().persist(pics);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        VirtualNetwork vn = li.getVirtualNetwork();
        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(vn);
        logger.info("Created the physical instance: " + physicalInstanceId + " in " + resourceGroupForCreatedResources + " resource group");

        // Logged asynchronously with the instance type and image id before any Azure resource for
        // the VM exists.
        eventsLogService.addEventASync_NT(li, null,
            "pi-creation-started",
            JF.obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("cloudInstanceType", li.getCloudInstanceType())
                .with("imageId", li.getImageId()));


        // Network interface
        @SuppressWarnings("unchecked")
        NetworkInterface.DefinitionStages.WithPrimaryPrivateIP withPrimaryPrivateIP = clientService.getDSSNetworkInterfacesClient(tenant)
            .define(getResourceName(li.getAzureNicName(), li, "nic"))
            .withRegion(settings.azureSettings.regionId)
            .withExistingResourceGroup(resourceGroupForCreatedResources)
            .withExistingPrimaryNetwork(clientService.getDSSNetworksClient(tenant).getById(vn.getAzureVnId()))
            .withSubnet(vn.getAzureSubnet());
        NetworkInterface.DefinitionStages.WithCreate withCreateNic;
        // A non-blank configured private IP is requested as static; otherwise Azure assigns an
        // address dynamically.
        if (StringUtils.isNotBlank(li.getAzurePrivateIP())) {
            withCreateNic = withPrimaryPrivateIP.withPrimaryPrivateIPAddressStatic(li.getAzurePrivateIP());
        } else {
            withCreateNic = withPrimaryPrivateIP.withPrimaryPrivateIPAddressDynamic();
        }

        // if assign public Ip is set and true then use the public IP Id to attach to NIC

        logger.info("Assign existing Public IP: " + li.isAzureAssignPublicIP());
        // Public IP choice, mirrored by getPublicIPToAssignDNSTo. The instance flag attaches an
        // existing address by its id. Otherwise the network flag creates a new address whose name
        // and leaf DNS label are the same. With neither flag, the NIC gets no public IP.
        if (li.isAzureAssignPublicIP()) {
            PublicIPAddress publicIPAddress = clientService.getDSSPublicIPAddressesClient(tenant)
                    .getById(li.getAzurePublicIPId());
            withCreateNic = withCreateNic.withExistingPrimaryPublicIPAddress(publicIPAddress);
        } else if (li.getVirtualNetwork().isAzureAssignPublicIP()) {
            // Computed once and reused as the leaf domain label, because a second getResourceName
            // call with a blank configured name would produce a different random name.
            String publicIPName = getResourceName(li.getAzurePublicIPName(), li, "publicIP");
            PublicIPAddress.DefinitionStages.WithCreate publicIP = clientService.getDSSPublicIPAddressesClient(tenant)
                .define(publicIPName)
                .withRegion(settings.azureSettings.regionId)
                .withExistingResourceGroup(resourceGroupForCreatedResources)
                .withLeafDomainLabel(publicIPName);
            withCreateNic = withCreateNic.withNewPrimaryPublicIPAddress(publicIP);
        }
        // The NIC is created on its own before the VM definition, so it already exists in the
        // resource group if a later step fails.
        NetworkInterface networkInterface = withCreateNic.create();

        // Virtual machine
        VirtualMachine.DefinitionStages.WithProximityPlacementGroup vmDef = clientService.getDSSVirtualMachinesClient(tenant)
            .define(getResourceName(li.getAzureInstanceName(), li, "vm"))
            .withRegion(settings.azureSettings.regionId)
            .withExistingResourceGroup(resourceGroupForCreatedResources)
            .withExistingPrimaryNetworkInterface(networkInterface);
        // Root volume size falls back to 32 GB when the instance sets none.
        int osDiskSize = li.getRootVolumeSizeGB() != null ? li.getRootVolumeSizeGB() : 32;
        logger.info("Created OS disk with size= " + osDiskSize);
        Disks tenantDisks = clientService.getDSSDisksClient(li.getTenant());
        // Fetched by the id stored on the PhysicalDataVolume; the VM attaches this existing disk
        // rather than creating a data disk.
        Disk dataDisk = tenantDisks.getById(pdv.getAzureDiskId());
        // Resize disk if current size is different from new desired
        if (dataDisk == null) {
            throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'",
                    pdv.getAzureDiskId(), li.getInstanceSettingsTemplate().getId()));
        }
        // Compares Azure's sizeInGB with the desired size and updates the disk before it is
        // attached; for example, 100 on Azure with 200 wanted triggers an update to 200.
        if (dataDisk.sizeInGB() != li.getDataVolumeSizeGB()) {
            logger.info("Resizing data disk from size= " + dataDisk.sizeInGB() + "GB to size=" + li.getDataVolumeSizeGB() + "GB");
            dataDisk.update().withSizeInGB(li.getDataVolumeSizeGB()).apply();
        }
        VirtualMachine.DefinitionStages.WithManagedCreate wmc;
        VirtualMachine.DefinitionStages.WithCreate withCreate;
        // Three image kinds are handled. URN is parsed into publisher, offer, sku and version;
        // RESOURCE_ID is used as a custom image id as is; VHD is first turned into a managed image
        // by imageCacheService. Any other type throws after the NIC was already created.
        InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion = FMApp.getInstanceImagesSettings(Cloud.AZURE).get(li.getImageId()).getAzureImageReferenceForRegion(settings.azureSettings.regionId);
        if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.URN) {
            wmc = vmDef
                .withSpecificLinuxImageVersion(toAzureImageReference(azureImageReferenceForRegion))
                .withRootUsername(vmUserName)
                .withSsh(azureSshKey)
                .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone, li)))
                .withExistingDataDisk(dataDisk);
            // The threshold is strict: 4000 GB keeps the default caching, while 4001 GB gets NONE.
            if (li.getDataVolumeSizeGB() > 4000) {
                // no caching on data disks larger than 4000 GB
                wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
            }
            // The OS disk storage type comes from the data volume type string, so both disks share
            // one tier.
            withCreate = wmc.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
                .withOSDiskSizeInGB(osDiskSize);
        } else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.RESOURCE_ID) {
            wmc = vmDef
                .withLinuxCustomImage(azureImageReferenceForRegion.reference)
                .withRootUsername(vmUserName)
                .withSsh(azureSshKey)
                .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone, li)))
                .withExistingDataDisk(dataDisk);
            if (li.getDataVolumeSizeGB() > 4000) {
                // no caching on data disks larger than 4000 GB
                wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
            }
            withCreate = wmc.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
                .withOSDiskSizeInGB(osDiskSize);
        } else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.VHD) {
            // Yields a managed image resource id for the VHD, which is then used exactly like a
            // RESOURCE_ID reference.
            String azureManagedImageResourceId = imageCacheService.cacheAndGetVirtualMachineCustomImage(settings, azureImageReferenceForRegion);
            wmc = vmDef
                .withLinuxCustomImage(azureManagedImageResourceId)
                .withRootUsername(vmUserName)
                .withSsh(azureSshKey)
                .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone, li)))
                .withExistingDataDisk(dataDisk);
            if (li.getDataVolumeSizeGB() > 4000) {
                // no caching on data disks larger than 4000 GB
                wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
            }
            withCreate = wmc.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
                .withOSDiskSizeInGB(osDiskSize);
        } else {
            throw new UnsupportedOperationException("VM creation is supported only with URN or with a image resource id");
        }
        // OS disk gets the configured OS volume name or a generated "dss-<label>-os-disk-" name.
        withCreate.withOSDiskName(getResourceName(li.getAzureOSVolumeName(), li, "os-disk"));

        // Add user-assigned managed identity when creating instance
        String managedIdentity = null;
        // Unlike generateFMInfo, this choice ignores the instance's own identity, which is
        // attached separately below, so the VM can end up holding both.
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupManagedIdentity())) {
            // Override with startup identity (attached at creation)
            managedIdentity = li.getInstanceSettingsTemplate().getStartupManagedIdentity();
        } else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getRuntimeManagedIdentity())) {
            // Else use runtime identity if any
            managedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        }
        if(StringUtils.isNotBlank(managedIdentity)) {
            // Looked up by resource id through the tenant's identities client before being
            // attached.
            withCreate = withCreate.withExistingUserAssignedManagedServiceIdentity(clientService.getDSSIdentitiesClient(tenant).getById(managedIdentity));
        }
        if (StringUtils.isNotBlank(li.getAzureUserAssignedManagedServiceIdentity())) {
            withCreate = withCreate.withExistingUserAssignedManagedServiceIdentity(clientService.getDSSIdentitiesClient(tenant).getById(li.getAzureUserAssignedManagedServiceIdentity()));
        }

        // Size comes from the instance type string, and the tags carry the physical instance id so
        // the VM can be matched back to its row.
        VirtualMachine virtualMachine = withCreate
            .withSize(VirtualMachineSizeTypes.fromString(li.getCloudInstanceType()))
            .withTags(AzureUtils.getTagsForResource(li,
                li.getLabel() + " (DSS managed by FM)",
                new CloudTagList()
                    .with("fm:physicalInstanceId", physicalInstanceId)
            ))
            .create();

        // Customer-key encryption is applied only when data encryption is requested and a disk
        // encryption set id is present. The VM is deallocated while its disks are updated and
        // started again afterwards. Root disk encryption, when also requested, reuses the same
        // encryption set id.
        if (li.getEncryptDataVolume() && StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
            // Apply encryption to data disk at rest
            virtualMachine.deallocate();
            Disk.Update update = dataDisk.update();
            Encryption encryption = new Encryption().withDiskEncryptionSetId(li.getDataVolumeEncryptionKey()).withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
            dataDisk.inner().withEncryption(encryption);
            update.apply();
            if(li.getEncryptRootVolume()) {
                // Apply encryption to OS disk at rest
                Disk rootDisk = clientService.getDSSDisksClient(li.getTenant()).getById(virtualMachine.osDiskId());
                // The OS disk is found through the VM's osDiskId, since it was created with the VM
                // and is not stored in the database.
                Disk.Update rootDiskUpdate = rootDisk.update();
                Encryption rootEncryption = new Encryption().withDiskEncryptionSetId(li.getDataVolumeEncryptionKey()).withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
                rootDisk.inner().withEncryption(rootEncryption);
                rootDiskUpdate.apply();
            }
            virtualMachine.start();
        }
        // Both events are logged after any encryption step, using the VM's full Azure resource id.
        String azureVMInstanceId = virtualMachine.id();
        eventsLogService.addEventASync_NT(li, null,
            "pi-creation-vm-started",
            JF.obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("azureVMInstanceId", azureVMInstanceId));
        eventsLogService.addEventASync_NT(li, null,
            "pi-volume-attached",
            JF.obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("azureVMInstanceId", azureVMInstanceId));

        logger.info("Updating physical instance: " + physicalInstanceId + " with VM instance id: " + azureVMInstanceId);
        // Second short transaction: it reloads the row committed earlier and stores the VM id,
        // which terminate, start, stop and status calls later rely on.
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Read through dbService.getThreadEM() inside the newly opened transaction.
            PhysicalInstance pi = dbService.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);
            pi.setAzureVMInstanceId(azureVMInstanceId);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        logger.info("DNS strategy: " + li.getVirtualNetwork().getDnsStrategy());
        // For a VN-specific zone, a private zone gets the VM's private IP and other zones get the
        // public IP from getPublicIPToAssignDNSTo. FM-managed DNS writes label plus tenant subzone
        // in the FM zone. Strategy NONE writes no record, and record names are relative to the
        // zone.
        switch (li.getVirtualNetwork().getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE: {
                if(dnsZone.accessType() == ZoneType.PRIVATE) {
                    String zoneId = li.getVirtualNetwork().getAzureDnsZoneId();
                    setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel()), virtualMachine.getPrimaryNetworkInterface().primaryPrivateIP());
                } else {
                    String zoneId = li.getVirtualNetwork().getAzureDnsZoneId();
                    String targetPublicIP = this.getPublicIPToAssignDNSTo(li, virtualMachine);
                    setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel()), targetPublicIP);
                    break;
                }            
                break;
            }
            case FM_MANAGED_CLOUD_DNS_SERVICE: {
                // This zone id is only passed to setRoute53Record for logging; the record goes
                // into the dnsZone resolved earlier from FM settings.
                String zoneId = li.getTenant().getAwsRoute53ManagedZoneId();
                String targetPublicIP = this.getPublicIPToAssignDNSTo(li, virtualMachine);
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel(), subzone), targetPublicIP);
                break;
            }
        }

        return physicalInstanceId;
    }

    /**
     * Returns the zone for the instance's DNS strategy: the network's zone through the tenant
     * client, or the FM zone from settings through the FM client. A zone that cannot be retrieved
     * throws ApplicativeException. A null instance or network, or any other strategy, returns
     * null.
     */
    private DnsZone getDNSZone(LogicalInstance li, FMSettings settings) throws ApplicativeException {
        // check dns zone ID
        if (li == null || li.getVirtualNetwork() == null) {
            return null;
        }
        switch (li.getVirtualNetwork().getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE: {
                DnsZone zone = clientService.getDSSDnsZonesClient(li.getTenant()).getById(li.getVirtualNetwork().getAzureDnsZoneId());
                if (zone != null) {
                    return zone;
                } else
                    throw new ApplicativeException("Invalid DNS Zone Identifier",
                            "The DNS zone '" + li.getVirtualNetwork().getAzureDnsZoneId()
                                    + "' cannot be retrieved.");
            }
            case FM_MANAGED_CLOUD_DNS_SERVICE: {
                DnsZone zone = clientService.getFMDnsZonesClient().getById(settings.azureSettings.dnsZoneId);
                if (zone != null) {
                    return zone;
                } else
                    throw new ApplicativeException("Invalid DNS Zone Identifier",
                            "The DNS zone '" + settings.azureSettings.dnsZoneId
                                    + "' cannot be retrieved.");
            }
            default:
                break;

        }
        return null;
    }

    /**
     * Returns false and never changes the disk; data disk size changes are applied in
     * createPhysicalInstance when the desired size differs.
     */
    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        return false;
    }

    /**
     * Follows the same priority as NIC creation. An instance-level address is read by its id, and
     * a network-level flag means the address created with the NIC. With neither there is no public
     * address, and the IllegalArgumentException propagates out of createPhysicalInstance after the
     * VM exists.
     */
    private String getPublicIPToAssignDNSTo(LogicalInstance li, VirtualMachine virtualMachine) {
        if (li.isAzureAssignPublicIP()) {
            PublicIPAddress publicIP = clientService.getDSSPublicIPAddressesClient(li.getTenant())
                .getById(li.getAzurePublicIPId());
            return publicIP.ipAddress();
        } else if (li.getVirtualNetwork().isAzureAssignPublicIP()) {
            return virtualMachine.getPrimaryPublicIPAddress().ipAddress();
        } else {
            throw new IllegalArgumentException("cannot assign DNS on public IP, none found");
        }
    }

    /**
     * Writes an A record named instanceRecord, relative to dnsZone, pointing at ipAddress with a
     * 60-second TTL, in a single zone update; zoneId is only logged.
     */
    private void setRoute53Record(DnsZone dnsZone, String zoneId, String instanceRecord, String ipAddress) {
        logger.infoV("Writing dns record zone=%s record=%s ip=%s", zoneId, instanceRecord, ipAddress);
        DnsZone.Update update = dnsZone.update();
        update
            .defineARecordSet(instanceRecord)
            .withIPv4Address(ipAddress)
            .withTimeToLive(60L)
            .attach();

        update.apply();
    }

    /**
     * Deletes the VM, then its DNS record, primary NIC, OS disk and, when it was created with the
     * NIC, its public IP. The data disk is left for deletePhysicalDataVolume.
     */
    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        // Read before deletion because these ids are reached only through the VM object, which no
        // longer exists afterwards.
        String primaryNetworkInterfaceId = virtualMachine.primaryNetworkInterfaceId();
        String osDiskId = virtualMachine.osDiskId();
        String primaryPublicIPAddressId = virtualMachine.getPrimaryPublicIPAddressId();

        logger.infoV("Requesting termination of instance li=%s pi=%s azurevm=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());

        clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).deleteById(pi.getAzureVMInstanceId());

        // A zone that cannot be resolved makes getDNSZone throw; that is swallowed so the NIC,
        // disk and IP removal below still runs.
        if(pi.getLogicalInstance().getVirtualNetwork().getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            DnsZone dnsZone = null;
            try {
                dnsZone = getDNSZone(pi.getLogicalInstance(), FMApp.getFMSettingsUnsafe());
            } catch (ApplicativeException e) {
            }
            if (dnsZone != null) {
                // The record removed is the label's relative name, under the tenant subzone for FM-managed DNS.
                String instanceRecord = DnsUtils.relativeSafeDnsName(pi.getLogicalInstance().getLabel());
                if (pi.getLogicalInstance().getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.FM_MANAGED_CLOUD_DNS_SERVICE) {
                    String subzone = pi.getLogicalInstance().getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                    instanceRecord = DnsUtils.relativeSafeDnsName(pi.getLogicalInstance().getLabel(), subzone);
                }
                DnsZone.Update u = dnsZone.update();
                u.withoutARecordSet(instanceRecord);
                u.apply();
            }
        }
        logger.infoV("Termination of instance li=%s pi=%s azurevm=%s completed", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        logger.infoV("Requesting removal of vm instance primary network interface li=%s pi=%s interface=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryNetworkInterfaceId);
        // NIC and OS disk removal follow VM deletion because both were attached to the VM until
        // then.
        clientService.getDSSNetworkInterfacesClient(pi.getLogicalInstance().getTenant()).deleteById(primaryNetworkInterfaceId);

        logger.infoV("Requesting removal of vm instance disk li=%s pi=%s instance disk=%s", pi.getId(), pi.getLogicalInstance().getId(), osDiskId);
        clientService.getDSSDisksClient(pi.getLogicalInstance().getTenant()).deleteById(osDiskId);

        // An address attached from an existing resource through the instance flag is kept. Only an
        // address created with the NIC is deleted, and only when the VM had one.
        if (StringUtils.isNotEmpty(primaryPublicIPAddressId) && !pi.getLogicalInstance().isAzureAssignPublicIP()) {
            logger.infoV("Requesting removal of vm primary public IP Address li=%s pi=%s address=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryPublicIPAddressId);
            clientService.getDSSPublicIPAddressesClient(pi.getLogicalInstance().getTenant()).deleteById(primaryPublicIPAddressId);
        }
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting start of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.start();
        logger.infoV("Instance started li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    /**
     * Uses deallocate rather than a plain power-off, so fillPhysicalStatusWithCloudSpecificData
     * later sees PowerState/deallocated and raises no fatal message.
     */
    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting deallocate of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.deallocate();
        logger.infoV("Instance deallocate done li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting restart of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.restart();
        logger.infoV("Instance restarted li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    /**
     * Before startup, makes the startup identity the attached one. If a startup identity is set,
     * the runtime identity is detached when found on the VM and the startup identity is attached
     * when missing. A single apply runs only if either change was queued, and with no startup
     * identity the VM is left unchanged.
     */
    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance pi) {
        logger.info("Instance is starting up, switching the managed identity if needed");

        String runtimeManagedIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        Set<String> userAssignedManagedServiceIdentityIds = virtualMachine.userAssignedManagedServiceIdentityIds();

        VirtualMachine.Update update = virtualMachine.update();

        String startupIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupManagedIdentity();
        if(StringUtils.isNotBlank(startupIdentity)) {
            logger.info("A startup identity is specified for this instance.");
            // Cleanup runtime identity if needed
            boolean updateNeeded = false;
            if(StringUtils.isNotBlank(runtimeManagedIdentity)) {
                String runtimeIdentityFound = StringUtils.isNotBlank(runtimeManagedIdentity) ? find(userAssignedManagedServiceIdentityIds, runtimeManagedIdentity) : null;
                if(runtimeIdentityFound != null) {
                    logger.info("Instance has a runtime identity " + runtimeManagedIdentity + ", disassociating runtime one first");
                    update = update.withoutUserAssignedManagedServiceIdentity(runtimeManagedIdentity);
                    updateNeeded = true;
                }
            }
            // Associate startup identity if not already attached
            String startupIdentityFound = StringUtils.isNotBlank(startupIdentity) ? find(userAssignedManagedServiceIdentityIds, startupIdentity) : null;
            if(startupIdentityFound == null) {
                logger.info("Instance doesn't have the startup identity " + startupIdentity + " associated yet, need to associate it to the VM");
                update = update.withExistingUserAssignedManagedServiceIdentity(clientService.getDSSIdentitiesClient(pi.getLogicalInstance().getTenant()).getById(startupIdentity));
                updateNeeded = true;
            }
            if (updateNeeded) {
                update.apply();
            }
        }
    }

    /**
     * After startup, puts the runtime identity in place. If the VM holds any identities, a startup
     * identity found on it is detached; both conditions setting disassociate lead there, so a
     * found startup identity is always removed. The runtime identity, when set, is then attached
     * and applied even if already present. Example: startup S and runtime R on a VM holding S
     * gives remove S, add R; no runtime and a VM holding S gives remove S only.
     */
    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        logger.info("Instance has finished startup, switching the managed identity if needed");

        String runtimeManagedIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        Set<String> userAssignedManagedServiceIdentityIds = virtualMachine.userAssignedManagedServiceIdentityIds();

        VirtualMachine.Update update = virtualMachine.update();

        boolean needUpdate = false;
        // The detach step is skipped entirely when the VM has no identities, leaving only the
        // runtime attach.
        if (!userAssignedManagedServiceIdentityIds.isEmpty()) {
            // Cleanup startup identity if needed
            boolean disassociate = false;
            if(StringUtils.isBlank(runtimeManagedIdentity)) {
                logger.info("Instance has no runtime user managed identity profile, disassociating");
                disassociate = true;
            }
            String startupIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupManagedIdentity();
            String startupIdentityFound = StringUtils.isNotBlank(startupIdentity) ? find(userAssignedManagedServiceIdentityIds, startupIdentity) : null;
            if(StringUtils.isNotBlank(runtimeManagedIdentity) && startupIdentityFound != null) {
                logger.info("Instance has different runtime user managed identity " + runtimeManagedIdentity +", disassociating startup one");
                disassociate = true;
            }
            if (disassociate && StringUtils.isNotBlank(startupIdentityFound)) {
                update = update.withoutUserAssignedManagedServiceIdentity(startupIdentityFound);
                needUpdate = true;
            }
        }
        // The runtime attach does not depend on the VM's current identities, so an update is
        // always applied when a runtime identity is set.
        if(StringUtils.isNotBlank(runtimeManagedIdentity)) {
            // Associate runtime identity
            update.withExistingUserAssignedManagedServiceIdentity(clientService.getDSSIdentitiesClient(pi.getLogicalInstance().getTenant()).getById(runtimeManagedIdentity));
            needUpdate = true;
        }
        if (needUpdate) {
            update.apply();
        }
    }

    /**
     * Returns one state per input instance, in input order. Instances without a VM id keep the
     * state's initial values. For the others, the VM counts as existing when the lookup returns
     * without CloudException or IllegalArgumentException, and as up when RUNNING or STARTING. A
     * failed lookup is logged and leaves the initial values.
     */
    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        // One tenant client serves the whole list, so every instance in piList must belong to
        // tenant.
        VirtualMachines virtualMachines = clientService.getDSSVirtualMachinesClient(tenant);

        List<PhysicalInstanceCloudState> states = new ArrayList<>(piList.size());
        for (PhysicalInstance pi : piList) {
            PhysicalInstanceCloudState state = new PhysicalInstanceCloudState(pi);
            if (pi.getAzureVMInstanceId() != null) {
                try {
                    VirtualMachine instance = virtualMachines.getById(pi.getAzureVMInstanceId());
                    state.cloudMachineExists = true;
                    if (instance.powerState() == PowerState.RUNNING || instance.powerState() == PowerState.STARTING) {
                        state.cloudMachineIsUp = true;
                    }
                } catch (CloudException | IllegalArgumentException e) {
                    logger.warn("Failed to describe physical instance " + pi.getId() + ", it is probably not available", e);
                }
            }
            states.add(state);
        }
        return states;
    }

    /**
     * Fills Azure names, power state, IPs, DNS names and URLs. Any exception while reading the VM
     * or NIC marks the machine as absent and adds a fatal ERR_INSTANCE_NOT_DEPLOYED message. DNS
     * names and URLs are still computed afterwards from whatever was filled.
     */
    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        try {
            VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
            status.azureInstanceName = virtualMachine.name();
            status.azureResouceGroup = virtualMachine.resourceGroupName();
            status.azureOSVolumeName = virtualMachine.storageProfile().osDisk().name();
            // Reads the data disk stored under key 0 of dataDisks(); its resource group is parsed
            // out of the disk's resource id.
            VirtualMachineDataDisk dataDisk = virtualMachine.dataDisks().get(0);
            status.azureDataVolumeName = dataDisk.name();
            status.azureDataVolumeResourceGroup = ResourceId.fromString(dataDisk.id()).resourceGroupName();
            status.externalURL = pi.getLogicalInstance().getExternalURL();
            // A null power state maps to "GONE". The switch works on the state's string form, and
            // a state matching no case leaves the cloud flags unchanged.
            String state = virtualMachine.powerState() == null ? "GONE" : virtualMachine.powerState().toString();
            switch (state) {
                case "PowerState/starting":
                case "PowerState/running":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = true;
                    // cloudInTransition is true only for the transitional member of each pair:
                    // STARTING, DEALLOCATING and STOPPING.
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.STARTING;
                    break;
                case "PowerState/deallocating":
                case "PowerState/deallocated":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.DEALLOCATING;
                    break;
                // Stopped but still allocated counts as existing and down and raises a fatal
                // message, unlike deallocated, which is what stopPhysicalInstance produces.
                case "PowerState/stopped":
                case "PowerState/stopping":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.STOPPING;
                    status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Azure VM is not RUNNING: it is '%s'", virtualMachine.powerState().toString());
                    break;
                case "GONE":
                    status.cloudMachineExists = false;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = false;
                    break;
            }

            NetworkInterface networkInterface = virtualMachine.getPrimaryNetworkInterface();
            status.azureNicName = networkInterface.name();
            NicIPConfiguration primaryIPConfiguration = networkInterface.primaryIPConfiguration();
            status.privateIP = primaryIPConfiguration.privateIPAddress();
            PublicIPAddress publicIPAddress = primaryIPConfiguration.getPublicIPAddress();
            // Without a public IP, publicIP and azurePublicIPName stay unset, so publicURL falls
            // back to a DNS name or null.
            if (publicIPAddress != null) {
                status.publicIP = publicIPAddress.ipAddress();
                status.azurePublicIPName = publicIPAddress.name();
            }
        } catch (Exception e) {
            logger.warn("Failed to describe instance, it's probably not available", e);
            status.cloudMachineExists = false;
            status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the Azure VM: %s", ExceptionUtils.getMessageWithCauses(e));
        }
        LogicalInstance li = pi.getLogicalInstance();
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());
        // Names are derived from the zone without checking that the record exists. A private VN
        // zone fills privateDNS and a public one fills publicDNS, while the FM zone always fills
        // publicDNS under the tenant subzone.
        switch (virtualNetwork.getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE: {
                DnsZone dnsZone = clientService.getDSSDnsZonesClient(pi.getLogicalInstance().getTenant())
                        .getById(virtualNetwork.getAzureDnsZoneId());

                if (dnsZone != null) {
                    String dns = DnsUtils.safeDnsName(li.getLabel(), dnsZone.name());
                    if(dnsZone.accessType() == ZoneType.PRIVATE)
                        status.privateDNS = dns;
                    else
                        status.publicDNS = dns;
                }
                break;
            }
            case FM_MANAGED_CLOUD_DNS_SERVICE: {
                DnsZone dnsZone = clientService.getFMDnsZonesClient()
                        .getById(FMApp.getFMSettingsUnsafe().azureSettings.dnsZoneId);
                if (dnsZone != null) {
                    String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                    status.publicDNS = DnsUtils.safeDnsName(li.getLabel(),  subzone, dnsZone.name());
                }
            }
        }

        // privateURL is computed only AFTER privateDNS become known
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        // A non-blank external URL replaces the computed public URL.
        if (StringUtils.isBlank(status.externalURL)) {
            status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
        } else {
            status.publicURL = status.externalURL;
        }
    }

    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        String prefix = virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://";
        if (dnsName != null) {
            return StringUtils.removeEnd(prefix + dnsName, ".");
        } else if (ip != null) {
            return prefix + ip;
        } else {
            return null;
        }
    }

    /**
     * Returns the id as spelled in the set: an exact match via contains first, else the first
     * entry equal ignoring case, else null. For example, a set holding
     * ".../resourceGroups/RG1/..." queried with ".../resourcegroups/rg1/..." returns the set's
     * spelling.
     */
    private static String find(Set<String> userAssignedManagedServiceIdentityIds, String startupManagedIdentity) {
        //First quick search
        if(!userAssignedManagedServiceIdentityIds.contains(startupManagedIdentity)) {
            //Fallback find using case insensitive
            for( String identityId : userAssignedManagedServiceIdentityIds) {
                if(identityId.equalsIgnoreCase(startupManagedIdentity)) {
                    return identityId;
                }
            }
            return null;
        }
        return startupManagedIdentity;
    }

    /**
     * Splits a URN of the form publisher:offer:sku:version, where the sku part may hold only
     * digits and dots. For example, "Pub:Offer:7.9:latest" gives publisher Pub, offer Offer, sku
     * 7.9 and version latest. Non-URN types and strings that do not match throw
     * IllegalArgumentException.
     */
    private static ImageReference toAzureImageReference(InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion) {
        if (azureImageReferenceForRegion.type != InstanceImagesSettings.AzureImageType.URN) {
            throw new IllegalArgumentException("Trying to convert a non URN instance image reference");
        }
        Matcher m = Pattern.compile("(.+):(.+):([\\d.]+):(.+)").matcher(azureImageReferenceForRegion.reference);
        if (m.find()) {
            return new ImageReference()
                    .withPublisher(m.group(1))
                    .withOffer(m.group(2))
                    .withSku(m.group(3))
                    .withVersion(m.group(4));
        } else {
            throw new IllegalArgumentException("Cannot decode URN:" + azureImageReferenceForRegion.reference);
        }
    }

    /**
     * Shared logger for every method in this service, under the dku.fm.cloud.azure.instances
     * category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.instances");
}
