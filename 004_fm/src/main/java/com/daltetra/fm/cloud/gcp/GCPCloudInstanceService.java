/*
 * Manages the Compute Engine side of a logical instance's lifecycle. It creates, snapshots,
 * restores, grows and deletes the persistent data disk, builds and creates the VM that mounts it,
 * drives start, stop, reset and delete, and reports cloud state back into status objects. The
 * cloud-facing methods resolve the project from the settings and take a per-tenant Compute client
 * from GCPClientService. Most then issue one operation, block on GCPUtils.waitForOperationOrThrow
 * and wrap failures as IllegalArgumentException. The zone chosen when the first data disk is
 * created is stored on the logical instance and read back by the later disk and VM calls, so that
 * creation must come first. Database rows are written through DatabaseAccessService transactions,
 * and after create and start the VM's addresses are pushed into Cloud DNS A records according to
 * the virtual network's DNS strategy.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.json.GoogleJsonError;
import com.daltetra.dss.shadelib.com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.daltetra.dss.shadelib.com.google.api.services.compute.Compute;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.AcceleratorConfig;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.AccessConfig;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Address;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.AttachedDisk;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.AttachedDiskInitializeParams;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.CustomerEncryptionKey;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Disk;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.DisksResizeRequest;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Instance;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.InstanceAggregatedList;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.InstancesScopedList;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Metadata;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.NetworkInterface;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Scheduling;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.ServiceAccount;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Snapshot;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Tags;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.Zone;
import com.daltetra.dss.shadelib.com.google.api.services.compute.model.ZoneList;
import com.daltetra.dss.shadelib.com.google.api.services.dns.Dns;
import com.daltetra.dss.shadelib.com.google.api.services.dns.model.Change;
import com.daltetra.dss.shadelib.com.google.api.services.dns.model.ManagedZone;
import com.daltetra.dss.shadelib.com.google.api.services.dns.model.ResourceRecordSet;
import com.daltetra.dss.shadelib.com.google.api.services.dns.model.ResourceRecordSetsListResponse;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.utils.DnsUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;

public class GCPCloudInstanceService implements CloudInstanceServiceInterface{
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.instances");
    
    /**
     * Source of the per-tenant Compute and Cloud DNS clients used by every cloud call in this
     * class.
     */
    @Autowired
    private GCPClientService clientService;

    /**
     * Gives the thread-bound entity manager used to load volumes, snapshots and instances, and
     * opens the read-write transactions in which this class commits its own changes.
     */
    @Autowired
    private DatabaseAccessService dbService;
    
	/**
	 * Builds the PhysicalInstanceCreationState snapshot attached to each new data volume and
	 * physical instance.
	 */
	@Autowired
	private InstancesCRUDService instancesService;

    /**
     * Receives the asynchronous creation events logged by createPhysicalInstance.
     */
    @Autowired
    private InstancesEventLogService eventsLogService;

    /** The delay before retrying a disk growth error because of a GCP rate limit */
    public static final long GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS = 100_000;

    /** The delay before retrying a disk growth error because GCP is still optimizing */
    public static final long AWS_DISK_OPTIMIZING_RETRY_DELAY_MILLIS = 60_000;

    /**
     * Settings block placed in the VM's user-data: the generic fields of the base class plus the
     * two GCP-only values below. It is filled by generateFMInfo and turned into text by
     * CloudInstanceServiceUtils.generateUserData.
     */
    static class GCPInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
        // Id of the GCP secret holding the SSL certificate
        String sslCertificateGcpSecretId;

        // Are metadata API access restricted from within the VM itself 
        boolean restrictGcpMetadataServerAccess;
    }

    /**
     * Builds the user-data settings for a VM, driven by the virtual network's HTTPS strategy.
     * Self-signed and Let's Encrypt setups get certificate domain names and a contact mail, a
     * custom certificate gets its PEM, storage mode and secret id, and other strategies add
     * nothing. The tenant parameter is only used to resolve the network project; DNS clients come
     * from li.getTenant().
     */
    private GCPInstanceUserDataFMInfo generateFMInfo(Tenant tenant, FMSettings settings, LogicalInstance li) {
        GCPInstanceUserDataFMInfo fmInfo = new GCPInstanceUserDataFMInfo();

        // Generic parameters
        CloudInstanceServiceUtils.fillFMInfo(fmInfo, settings, li);

        switch (li.getVirtualNetwork().getHttpsStrategy()) {
            case SELF_SIGNED:
            case LETSENCRYPT:
                // DNS zones are looked up in the network project, the same project
                // updateDnsRecords uses when it writes the matching A records, so certificate
                // names and registered names agree.
                String projectId = GCPUtils.getNetworkProjectId(li.getVirtualNetwork(), tenant, settings);
                // Compute DNS name for certificate registration
                switch (li.getVirtualNetwork().getDnsStrategy()) {
                    case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                        // Without a public zone no DNS-derived certificate name is added; only the
                        // additional names below, if any, are registered.
                        if (StringUtils.isNotBlank(li.getVirtualNetwork().getGcpCloudDnsPublicIPZoneId())) {
                            String zoneId = li.getVirtualNetwork().getGcpCloudDnsPublicIPZoneId();
                            String zoneName = getDnsNameFromZoneId(clientService.getCloudDNSClient(li.getTenant()), projectId, zoneId);
                            fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), zoneName));
                        }
                        break;
                    case FM_MANAGED_CLOUD_DNS_SERVICE:
                        String zoneId = li.getTenant().getGcpCloudDnsManagedZoneId();
                        String zoneName = getDnsNameFromZoneId(clientService.getCloudDNSClient(li.getTenant()), projectId, zoneId);
                        // The tenant id with its dashes removed and lowercased forms a per-tenant
                        // subzone. For example, tenant id "ab-12-CD" gives "ab12cd", so the
                        // certificate name is built from the label, "ab12cd" and the zone's DNS
                        // name.
                        String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                        fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), subzone, zoneName));
                        break;
                }
                // Register additional certificate names too
                if (StringUtils.isNotBlank(li.getAdditionalDomainNamesForCertificate())) {
                    // The extra names are stored as a JSON string list, e.g.
                    // ["a.example.com","b.example.com"], and are appended after any DNS-derived
                    // name.
                    JSON.StringList additionalDomainNames = JSON.parse(li.getAdditionalDomainNamesForCertificate(), JSON.StringList.class);
                    fmInfo.domainNamesForCertificate.addAll(additionalDomainNames);
                }
                // Any value other than "true" in any letter case, including an unset variable,
                // yields false.
                fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
                fmInfo.contactMail =li.getVirtualNetwork().getContactMail();
                break;
            case CUSTOM_CERTIFICATE:
                // All three custom-certificate fields are copied as stored; no DNS lookup is made
                // for this strategy.
                fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
                fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
                fmInfo.sslCertificateGcpSecretId = li.getSslCertificateGcpSecretId();
                break;
            case AWS_ACM_PCA:
                // Throwing here makes createPhysicalInstance fail before the VM insert is sent for
                // networks using this strategy.
                throw new NotImplementedException("AWS ACM PCA");
            default:
                // Nothing to do
                break;
        }

        // Other parameters
        fmInfo.restrictGcpMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictGcpMetadataServerAccess();

        return fmInfo;
    }

    /**
     * Returns the configured name when non-blank. Otherwise it builds "dss-" + the label with
     * every character outside lowercase letters, digits and dashes removed + "-" + type + "-" + 8
     * random characters. For example, label "My-DSS 1" and type "vm" give "dss-y-1-vm-" plus the
     * random part. Callers lowercase the result, which changes only the random suffix or a
     * configured name.
     */
    private String getResourceName(String resourceName, LogicalInstance li, String resourceType) {
        return StringUtils.isBlank(resourceName) ?
                "dss-" + li.getLabel().replaceAll("[^a-z0-9\\-]", "") + "-" + resourceType + "-" + SecretKeyGenerator.generate(8)
                : resourceName;
    }

    /** {@inheritDoc} */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        // Picks the zone, records it on the logical instance and creates an empty data disk there,
        // waiting for the operation. It then persists a creation-state snapshot and a
        // PhysicalDataVolume in the caller's transaction. The disk is created before the volume
        // row is built, so a failed insert leaves no volume row behind.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        Compute apiClient = clientService.getAPIClient(li.getTenant());

        String zone;
        try {
            // A zone pinned on the virtual network is used as is; otherwise one is picked from the
            // network's region.
            zone = getZoneFromVirtualNetwork(instanceProjectId, apiClient, li.getVirtualNetwork());
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to get zone from virtual network's region", e);
        }
        // Later snapshot, restore, VM, resize and DNS calls read the zone back from the logical
        // instance, so it must be set here before the disk is created.
        li.setGcpZone(zone);

        // No extra labels: only the instance-scoped tags are applied to the initial disk.
        Map<String,String> labels = GCPUtils.getInstanceScopedTagsForResource(li, null);

        // The disk type is a zonal path, e.g. project "p1", zone "europe-west1-b" and type
        // "pd-ssd" give "projects/p1/zones/europe-west1-b/diskTypes/pd-ssd".
        Disk disk = new Disk()
                .setName(getResourceName(li.getGcpDataVolumeName(), li, "data-disk").toLowerCase())
                .setDescription("Datadir for " + li.getLabel() + " (DSS managed by FM)")
                .setLabels(labels)
                .setSizeGb((long)li.getDataVolumeSizeGB())
                .setType(String.format("projects/%s/zones/%s/diskTypes/%s",
                        instanceProjectId, zone, li.getDataVolumeType()));

        // With encryption on but no KMS key name configured, an empty CustomerEncryptionKey is
        // still attached to the disk.
        if (li.getEncryptDataVolume()) {
            CustomerEncryptionKey diskEncryptionKey = new CustomerEncryptionKey();
            if (StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
                diskEncryptionKey.setKmsKeyName(li.getDataVolumeEncryptionKey());
            }
            disk.setDiskEncryptionKey(diskEncryptionKey);
        }

        // Create the disks
        try {
            Compute.Disks.Insert insert = apiClient.disks().insert(instanceProjectId, zone, disk);
            // Blocks until GCE reports the insert finished; any failure, including one raised
            // while waiting, becomes an IllegalArgumentException.
            GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create disk", e);
        }

        // Register what we've done
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        // Stores the image resolved for the chosen zone, the same lookup createPhysicalInstance
        // later uses for the boot disk.
        pics.setgcpCIId(FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId()).getGCPCIIdForRegion(zone));

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        pdv.setId("pdv-"+SecretKeyGenerator.generate(8).toLowerCase());
        pdv.setLogicalInstance(li);
        // The disk name, not a numeric GCE id, is stored as the disk id; resize, snapshot, attach
        // and delete calls all address the disk by this name.
        pdv.setGcpDiskId(disk.getName());
        pdv.setCreationState(pics);
        // New volumes start in the OK growth state, so the first growPhysicalDataVolume call
        // attempts a resize without any back-off.
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        // The creation state is persisted before the volume that references it.
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);
        return pdv;
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
        // Restoring from an external snapshot is not offered for GCP; every call throws.
        throw new UnsupportedOperationException("This feature is not supported for GCP instances");
    }

    /**
     * Returns the virtual network's zone when set. Otherwise it lists the project's zones page by
     * page and takes a zone whose region, reduced to its last path segment, equals the network's
     * region. For example, a region URL ending in "/regions/us-central1" compares as
     * "us-central1". Throws when no zone matches.
     */
    private String getZoneFromVirtualNetwork(String projectId, Compute apiClient, VirtualNetwork vn) throws IOException {
        String zone = vn.getGcpZone();
        String subnetworkRegion = vn.getGcpRegion();
        if (StringUtils.isBlank(zone)) {
            // Determine zone if not specified
            logger.info("No zone specified by virtual network, picking a zone of region " + subnetworkRegion);
            Compute.Zones.List list = apiClient.zones().list(projectId);
            ZoneList zonesList = list.execute();
            while (true) {
                if (zonesList.getItems() != null) {
                    for (Zone zoneItem : zonesList.getItems()) {
                        String zoneRegion = zoneItem.getRegion();
                        // The zone's region may arrive as a full resource URL; only the part after
                        // the last slash is compared.
                        if (zoneRegion.contains("/")) {
                            zoneRegion = zoneRegion.substring(zoneRegion.lastIndexOf('/') + 1);
                        }
                        if (StringUtils.equals(subnetworkRegion, zoneRegion)) {
                            zone = zoneItem.getName();
                            break;
                        }
                    }
                    // Putting the next page token on the same request object makes the following
                    // execute fetch the next page; a null token ends the listing.
                    list.setPageToken(zonesList.getNextPageToken());
                    if (list.getPageToken() == null) {
                        break;
                    }
                }
                zonesList = list.execute();
            }
            if (StringUtils.isBlank(zone)) {
                throw new IllegalArgumentException("Could not find a usable zone in region " + subnetworkRegion);
            }
        }
        return zone;
    }

	/** {@inheritDoc} */
	@Override
	public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li,
			String snapshotId) {
	    // Creates the data disk from a stored FM snapshot, in the zone already recorded on the
	    // logical instance, using the GCE snapshot named in the DataVolumeSnapshot row. It then
	    // persists creation state and volume exactly as createInitialPhysicalDataVolume does. The
	    // new disk is labelled with the FM snapshot id it was restored from.
	    FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(li.getTenant());

        // Load the snapshot
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);

        Map<String,String> labels = GCPUtils.getInstanceScopedTagsForResource(li,
                new CloudTagList().with("fm:restoredFromFMSnapshotId", dvs.getId()));

		// Create the disks
        Disk disk = new Disk()
                .setName(getResourceName(li.getGcpDataVolumeName(), li, "data-disk").toLowerCase())
                .setDescription("Datadir for " + li.getLabel() + " (DSS managed by FM)")
                .setSizeGb((long)li.getDataVolumeSizeGB())
                .setType(String.format("projects/%s/zones/%s/diskTypes/%s",
                        instanceProjectId, zone, li.getDataVolumeType()))
                .setSourceSnapshot(String.format("global/snapshots/%s", dvs.getGcpSnapshotId()))
                .setLabels(labels);

        // Same encryption rule as for an empty disk: an empty key object is attached when no KMS
        // key name is set.
        if (li.getEncryptDataVolume()) {
            CustomerEncryptionKey diskEncryptionKey = new CustomerEncryptionKey();
            if (StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
                diskEncryptionKey.setKmsKeyName(li.getDataVolumeEncryptionKey());
            }
            disk.setDiskEncryptionKey(diskEncryptionKey);
        }

        try {
            Compute.Disks.Insert insert = apiClient.disks().insert(instanceProjectId, zone, disk);
            GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create disk", e);
        }

        // Register what we've done
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        // Resolves the boot image for the instance's zone, as in createInitialPhysicalDataVolume.
        pics.setgcpCIId(FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId()).getGCPCIIdForRegion(zone));

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        pdv.setId("pdv-"+SecretKeyGenerator.generate(8).toLowerCase());
        pdv.setLogicalInstance(li);
        pdv.setGcpDiskId(disk.getName());
        pdv.setCreationState(pics);
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);
        return pdv;
    }

    /** {@inheritDoc} */
	@Override
	public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
	    // Snapshots the instance's data disk into the region of its zone and returns a
	    // DataVolumeSnapshot describing it; the record is returned without being persisted here. A
	    // missing disk (HTTP 404) surfaces as VolumeNotFoundException, and every other failure as
	    // IllegalArgumentException.
	    FMSettings settings = FMApp.getFMSettingsUnsafe();
        Compute apiClient = clientService.getAPIClient(li.getTenant());
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        String zone = li.getGcpZone();
        String region;
        try {
            // The snapshot is stored in the disk zone's region. If that lookup fails, the
            // "dku.fm.gcp.snapshot.default-location" property is used instead, with "eu" when it
            // is unset.
            region = GCPUtils.getRegionOfZone(instanceProjectId, zone, apiClient);
        } catch (Exception e) {
            region = DKUApp.getProperty("dku.fm.gcp.snapshot.default-location", "eu");
            logger.warn("Unable to get region from zone '" + zone + "', default set to '" + region + "'", e);
        }

        final PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        // Without a data volume there is no disk to snapshot, so the method stops before any API
        // call.
        if (pdv == null) {
            throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());
        }

        // One timestamp feeds both the description and the creation date, so the two agree.
        final long now = System.currentTimeMillis();

        Map<String,String> labels = GCPUtils.getInstanceScopedTagsForResource(li,
                new CloudTagList()
                        .with("fm:snapshotType", snapshotType)
                        .with("fm:reasonForSnapshot", description));

        // Names are "dss-snap-" plus 8 random characters, lowercased. For example, instance
        // "li-abc" with reason "manual" gets the description "fm-snap-li-abc-manual-" followed by
        // the file-friendly local time.
        Snapshot snapshot = new Snapshot()
                .setName(("dss-snap-"+SecretKeyGenerator.generate(8)).toLowerCase())
                .setDescription(String.format("fm-snap-%s-%s-%s", li.getId(), description, DKUDateUtils.isoFormatFileFriendlyLocal(now)))
                .setStorageLocations(Lists.newArrayList(region))
                .setLabels(labels);

        try {
            Compute.Disks.CreateSnapshot insert = apiClient.disks().createSnapshot(instanceProjectId, zone, pdv.getGcpDiskId(), snapshot);
            GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
        } catch (GoogleJsonResponseException googleException){
			GoogleJsonError error = googleException.getDetails();
			// Only a JSON error whose code is 404 is turned into VolumeNotFoundException; other
			// API errors and all non-API errors are wrapped as IllegalArgumentException.
			if(error != null && error.getCode() == 404){
				throw new VolumeNotFoundException(pdv.getGcpDiskId(), new RuntimeException(googleException));
			}
			throw new IllegalArgumentException("Unable to create snapshot", googleException);
		}
			catch (Exception e) {
            throw new IllegalArgumentException("Unable to create snapshot", e);
        }

        // Instantiate the database record of the snapshot
        final DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        dvs.setId("dvs-" + SecretKeyGenerator.generate(12).toLowerCase());
        dvs.setLogicalInstance(li);
        // The GCE snapshot name is what createPhysicalDataVolumeFromSnapshot and
        // deletePhysicalDataVolumeSnapshot later use to address it.
        dvs.setGcpSnapshotId(snapshot.getName());
        dvs.setCreationDate(now);
        dvs.setSnapshotType(snapshotType);
        dvs.setDescription(description);
        return dvs;
    }

	/** {@inheritDoc} */
    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance li) {
        // Deletes the GCE snapshot by name in the instance project and waits. Snapshots are
        // addressed without a zone; the database row is not touched here.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(li.getTenant());

        try {
            Compute.Snapshots.Delete delete = apiClient.snapshots().delete(instanceProjectId, dataVolumeSnapshot.getGcpSnapshotId());
            GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to delete snapshot", e);
        }
    }

    /** {@inheritDoc} */
	@Override
	public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance li) {
        // Deletes the data disk by name in the instance's zone and waits; the database row is not
        // touched here.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(li.getTenant());

        try {
            Compute.Disks.Delete delete = apiClient.disks().delete(instanceProjectId, zone, physicalDataVolume.getGcpDiskId());
            GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to delete disk", e);
        }
	}

	/**
	 * Returns the boot image's disk size in GB. It recognises three forms, the first two with an
	 * optional URL prefix: "projects/P/global/images/family/F" (an image from family F of project
	 * P), "projects/P/global/images/I", and a bare name "I" looked up in the instance project. Any
	 * other form, a failed lookup or a missing size gives 32.
	 */
	private long getImageSize(Compute apiClient, String instanceProjectId, String imageId) {
        // The family pattern is tested first because the plain image pattern would also match
        // family paths, reading "family/F" as the image name.
        Pattern imageFamilyWithProject = Pattern.compile("^(.*/)?projects/([^/]+)/global/images/family/(.*)$");
        Pattern imageIdWithProject = Pattern.compile("^(.*/)?projects/([^/]+)/global/images/(.*)$");
        Matcher imageFamilyWithProjectMatch = imageFamilyWithProject.matcher(imageId);
        Matcher imageIdWithProjectMatch = imageIdWithProject.matcher(imageId);
        Long imageSize = null;
        try {
            if (imageFamilyWithProjectMatch.matches()) {
                imageSize = apiClient.images()
                        .getFromFamily(imageFamilyWithProjectMatch.group(2), imageFamilyWithProjectMatch.group(3))
                        .execute().getDiskSizeGb();
            } else if (imageIdWithProjectMatch.matches()) {
                imageSize = apiClient.images()
                        .get(imageIdWithProjectMatch.group(2), imageIdWithProjectMatch.group(3))
                        .execute().getDiskSizeGb();
            } else if (!imageId.contains("/")) {
                // No project specified, use instance default
                imageSize = apiClient.images().get(instanceProjectId, imageId).execute().getDiskSizeGb();
            }
        } catch (Exception e) {
            // Lookup errors are only logged; the fallback size below then applies.
            logger.warn("Unable to inspect image to get disk size, assuming 20GB", e);
        }
        if (imageSize == null) {
            imageSize = 32l;
        }
        return imageSize;
    }

    /** {@inheritDoc} */
    @Override
    public String createPhysicalInstance(LogicalInstance li) throws MessagingException, IOException {
    	// Builds and creates the VM for a logical instance whose data disk already exists, and
    	// returns the new physical instance id. It commits a PhysicalInstance row and logs the
    	// start event first. It then sizes the boot disk, checks the data disk and assembles
    	// network, service account, metadata, accelerators and tags. Finally it inserts the VM and
    	// waits, stores the VM name on the row and registers DNS.
    	FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
        String networkProjectId = GCPUtils.getNetworkProjectId(li.getVirtualNetwork(), li.getTenant(), settings);
        
        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(li.getTenant());

        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        // Without a data volume the VM cannot be built; this check fails before any row is
        // written.
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: "+li.getId());
        }

        // Forces the lazily loaded tenant to be fetched now, so its fields stay readable outside
        // the transactions below.
        Hibernate.initialize(li.getTenant());
        final Tenant tenant = li.getTenant();
        assert tenant != null;

        // The VM name is the configured instance name, or a generated one with type "vm".
        final String dssInstance = getResourceName(li.getGcpInstanceName(), li, "vm").toLowerCase();

        // Start saving the creation state
        final String physicalInstanceId = "pi-"+SecretKeyGenerator.generate(12).toLowerCase();
        logger.info("Creating the physical instance: " + physicalInstanceId);
        PhysicalInstance pi = new PhysicalInstance();
        // The row is committed in its own transaction before any cloud call, so a failure later
        // leaves it in the database without a GCE instance id; its id is also written into the VM
        // labels.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
            pi.setId(physicalInstanceId);
            pi.setLogicalInstance(li);
            pi.setCreationState(pics);
            rwt.getThreadEM().persist(pics);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
        logger.info("Created the physical instance: " + physicalInstanceId);


        // Log the intention to create
        String cloudInstanceType = li.getCloudInstanceType();
        // Logged without waiting, before any GCE resource exists.
        eventsLogService.addEventASync_NT(li, null, "pi-creation-started",
                JF.obj().with("physicalInstanceId", physicalInstanceId)
                        .with("cloudInstanceType", cloudInstanceType)
                        .with("imageId", li.getImageId()));

        // Some variables that we know at this point, for clarity
        VirtualNetwork vn = li.getVirtualNetwork();
        // The disk name stored on the volume doubles as the attached device name below.
        String diskName = pdv.getGcpDiskId();
        String subnetworkName = vn.getGcpSubnetwork();
        String subnetworkRegion = vn.getGcpRegion();

        
        // First lets check the install disk
        String imageId = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId()).getGCPCIIdForRegion(zone);
        
        // Install disk size is at least the image size
        long imageSize = getImageSize(apiClient, instanceProjectId, imageId);
        // The boot disk takes the larger of image size and requested root size. For example, an
        // image of 20 GB with 50 GB requested gives 50, and with 10 GB requested gives 20, since a
        // boot disk cannot be smaller than its image.
        if (li.getRootVolumeSizeGB() != null) {
            imageSize = Math.max(imageSize, li.getRootVolumeSizeGB());
        }

        logger.info("Created OS disk with size= "+imageSize);

        AttachedDiskInitializeParams installDiskParams = new AttachedDiskInitializeParams()
                .setSourceImage(imageId)
                .setDiskSizeGb(imageSize)
                // Use default HDD disk for OS disks
                .setDiskType(String.format("projects/%s/zones/%s/diskTypes/%s",
                        instanceProjectId, zone, "pd-standard"));

        // The boot disk is created from the image together with the VM and deleted with it, unlike
        // the data disk below.
        AttachedDisk installDisk = new AttachedDisk()
                .setDeviceName("install")
                .setInitializeParams(installDiskParams)
                .setType("PERSISTENT")
                .setBoot(true)
                .setMode("READ_WRITE")
                .setAutoDelete(true);
        
        // Root encryption reads the data volume's KMS key name; when that is blank, an empty
        // CustomerEncryptionKey is attached.
        if (li.getEncryptRootVolume()) {
            CustomerEncryptionKey diskEncryptionKey = new CustomerEncryptionKey();
            if (StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
                diskEncryptionKey.setKmsKeyName(li.getDataVolumeEncryptionKey());
            }
            installDisk.setDiskEncryptionKey(diskEncryptionKey);
        }

        // Then the data disk
        try {
            // Only checks that the disk exists. A 404 becomes an IllegalStateException that asks
            // to restore from a snapshot or recreate from the template; other API errors propagate
            // unchanged, after the physical instance row has already been committed.
            Compute.Disks.Get get = apiClient.disks().get(instanceProjectId, zone, diskName);
            get.execute();
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError error = e.getDetails();
            if (error != null && error.getCode() == 404) {
                throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'",
                        pdv.getGcpDiskId(), li.getInstanceSettingsTemplate().getId()));
            } else {
                throw e;
            }
        }

        // The existing data disk is attached by its full zonal path rather than created.
        AttachedDisk dataDisk = new AttachedDisk()
                .setDeviceName(diskName)
                .setSource(String.format("projects/%s/zones/%s/disks/%s", instanceProjectId, zone, diskName))
                .setType("PERSISTENT")
                .setBoot(false)
                .setMode("READ_WRITE")
                // Keep the data disk when the instance is deleted
                .setAutoDelete(false);

        // Access control
        List<AccessConfig> accessConfigs = Lists.newArrayList();
        logger.info("Assign Public IP: " + li.isGcpAssignPublicIP() + " / " + vn.isGcpAssignPublicIP() + " -> " + StringUtils.defaultIfBlank(li.getGcpPublicIPId(), "** auto **"));
        // A NAT access config is added when either the network or the instance asks for a public
        // IP. Without a natIP set, GCE assigns an ephemeral external address.
        if (vn.isGcpAssignPublicIP() || li.isGcpAssignPublicIP()) {
            AccessConfig accessConfig = new AccessConfig()
                    .setName("Instance NAT")
                    .setKind("ONE_TO_ONE_NAT");
            // A reserved address is used only when the instance itself asks for a public IP and
            // names the address; it is read from the network's region in the instance project.
            if (li.isGcpAssignPublicIP() && StringUtils.isNotBlank(li.getGcpPublicIPId())) {
                // Retrieve IP if needed
                Address address = apiClient.addresses()
                        .get(instanceProjectId, subnetworkRegion, li.getGcpPublicIPId())
                        .execute();
                accessConfig.setNatIP(address.getAddress());
            }
            accessConfigs.add(accessConfig);
        }

        // The subnetwork path uses the network project, resolved separately from the instance
        // project that holds the VM and its disks.
        NetworkInterface networkInterface = new NetworkInterface()
                .setSubnetwork(String.format("projects/%s/regions/%s/subnetworks/%s", networkProjectId, subnetworkRegion, subnetworkName))
                .setAccessConfigs(accessConfigs);
        // A configured private IP is pinned; otherwise GCE chooses one from the subnetwork.
        if (StringUtils.isNotBlank(li.getGcpPrivateIP())) {
            networkInterface.setNetworkIP(li.getGcpPrivateIP());
        }

        String serviceAccountEmail = null;
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupServiceAccount())) {
            serviceAccountEmail = li.getInstanceSettingsTemplate().getStartupServiceAccount();
        }
        List<ServiceAccount> serviceAccounts = Lists.newArrayList();
        // Without a startup service account the list is sent empty; with one, the account gets the
        // cloud-platform scope.
        if (StringUtils.isNotBlank(serviceAccountEmail)) {
            serviceAccounts.add(new ServiceAccount().setEmail(serviceAccountEmail)
                    .setScopes(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform")));
        }

        // Generating the user-data can throw, e.g. for the AWS ACM PCA strategy or a failed DNS
        // zone lookup, before any VM request.
        String userData = CloudInstanceServiceUtils.generateUserData(generateFMInfo(tenant, settings, li));
        // User data may hold secrets, so its content is not logged
        logger.info("Sending metadata (" + userData.length() + " characters of user-data)");

        List<Metadata.Items> metadataItems = Lists.newArrayList(new Metadata.Items()
                            .setKey("user-data").setValue(userData));
        // The user-data entry is always present; the SSH-related keys below are added only when
        // the template asks for them.
        if (li.getInstanceSettingsTemplate().isGcpBlockProjectWideKeys()) {
            metadataItems.add(new Metadata.Items().setKey("block-project-ssh-keys").setValue("true"));
        }
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getGcpSshKey())) {
        	// The key is sent in "user:key" form for the "centos" user and trimmed, so a stray
        	// newline or space does not end up in the entry.
        	metadataItems.add(new Metadata.Items().setKey("ssh-keys").setValue("centos:"+li.getInstanceSettingsTemplate().getGcpSshKey().trim()));
        }
        Metadata metadata = new Metadata().setItems(metadataItems);

        // Monitor expected accelerators
        // Type comes with optional accelerators: n1-standard-1(nvidia-tesla-t4)
        Map<String, Integer> accelerators = Maps.newHashMap();
        // Parses accelerators from the instance type. For example,
        // "n1-standard-4(nvidia-tesla-t4=2,other)" gives machine type "n1-standard-4" and
        // accelerators nvidia-tesla-t4 with count 2 and other with count 1. A name given twice
        // keeps its last count.
        Pattern acceleratorsPattern = Pattern.compile("^(.*)\\((.*)\\)$");
        Matcher acceleratorsMatcher = acceleratorsPattern.matcher(cloudInstanceType);
        if (acceleratorsMatcher.matches()) {
            // Extract accelerators
            String acceleratorsDesc = acceleratorsMatcher.group(2);
            cloudInstanceType = acceleratorsMatcher.group(1);
            // Treat each with a regexp
            for (String acceleratorDesc : acceleratorsDesc.split(",")) {
                String acceleratorName = acceleratorDesc.trim();
                int acceleratorCount = 1;
                // A count is read only from a trailing "=digits"; anything else keeps the default
                // count of 1 and the whole trimmed text as the name.
                Pattern acceleratorPattern = Pattern.compile("^(.*)=([0-9]+)$");
                Matcher acceleratorMatcher = acceleratorPattern.matcher(acceleratorName);
                if (acceleratorMatcher.matches()) {
                    acceleratorName = acceleratorMatcher.group(1).trim();
                    acceleratorCount = Integer.parseInt(acceleratorMatcher.group(2));
                }
                
                // The placeholders let an accelerator be written as a full resource path for the
                // instance's own project and zone.
                acceleratorName = acceleratorName.replace("${projectId}", instanceProjectId).replace("${zone}", zone);
                
                // Register accelerator
                accelerators.put(acceleratorName, acceleratorCount);
            }
        }
        
        // Start the instance creation process, this will only trigger a start
        Instance instance = new Instance()
                .setName(dssInstance)
                .setLabels(GCPUtils.getInstanceScopedTagsForResource(li, new CloudTagList()
                        .with("fm:physicalInstanceId", physicalInstanceId)))
                .setDisks(Lists.newArrayList(installDisk, dataDisk))
                .setMachineType(String.format("projects/%s/zones/%s/machineTypes/%s", instanceProjectId, zone, cloudInstanceType))
                .setNetworkInterfaces(Lists.newArrayList(networkInterface))
                .setServiceAccounts(serviceAccounts)
                .setMetadata(metadata);
        
        // Compute Engine cannot live-migrate VMs with GPUs, so host maintenance must terminate
        // them; automatic restart is also turned off here.
        if ((!accelerators.isEmpty())) {
            instance.setGuestAccelerators(accelerators.entrySet().stream()
                    .map(a -> new AcceleratorConfig().setAcceleratorType(a.getKey()).setAcceleratorCount(a.getValue()))
                    .collect(Collectors.toList()));
            
            instance.setScheduling(new Scheduling()
                    .setAutomaticRestart(false)
                    .setOnHostMaintenance("TERMINATE"));
        }

        // If there are network tags, add them to the instance
        if(StringUtils.isNotBlank(vn.getGcpNetworkTags())) {
        	// Tags are split on commas without trimming, so "web, ssh" yields "web" and " ssh".
        	Tags networkTags = new Tags();
        	networkTags.setItems(Lists.newArrayList(vn.getGcpNetworkTags().split(",")));
            instance.setTags(networkTags);
        }

        // Create the instance
        try {
            Compute.Instances.Insert insert = apiClient.instances().insert(instanceProjectId, zone, instance);
            GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create instance", e);
        }
        // The VM name is what gets stored as the GCE instance id, and later start, stop, reset,
        // delete, describe and cloud-state matching all address the VM by it.
        String vmInstanceId = instance.getName();
        eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started",
                JF.obj().with("physicalInstanceId", physicalInstanceId)
                        .with("gcpGCEInstanceId", vmInstanceId));
        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached",
                JF.obj().with("physicalInstanceId", physicalInstanceId)
                        .with("gcpGCEInstanceId", vmInstanceId));

        logger.info("Updating physical instance: " + physicalInstanceId + " with VM instance id: " + vmInstanceId);
        // The row is reloaded inside this new transaction so that the update applies to a managed
        // entity rather than the one from the first, already committed transaction.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // Reload the physical instance
            pi = dbService.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);
        	pi.setGcpGCEInstanceId(vmInstanceId);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }
        
        // Register with the correct GCP DNS service if needed
        updateDnsRecords(apiClient, clientService.getCloudDNSClient(li.getTenant()), li.getTenant(), settings, pi);
        
        return physicalInstanceId;
    }

	/** {@inheritDoc} */
	@Override
	public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
		// Grows the data disk by growthFactor unless the back-off from a previous error has not
		// yet expired. Returns true only when GCE accepted the resize; recognised errors are
		// recorded on the volume and yield false.
		final PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		boolean growthSuccessful = false;

        logger.info("growPhysicalDataVolume pdv.getGrowthState()=" + pdv.getGrowthState() + " pdv.getLastGrowthStateChangedTimestamp()=" + pdv.getLastGrowthStateChangedTimestamp());

        // Time since the last growth state change. For example, with AWS_RATE_LIMIT set 120,000 ms
        // ago, 120,000 > 100,000 so growth is retried, while 80,000 ms ago it is skipped;
        // AWS_OPTIMTIZING waits 60,000 ms.
        long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
		if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK ||
                (AWS_DISK_OPTIMIZING_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) ||
                (GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT)) {
		    // No error, or error delays expired: attempt growth
            FMSettings settings = FMApp.getFMSettingsUnsafe();
			String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

			String zone = li.getGcpZone();

			Compute apiClient = clientService.getAPIClient(li.getTenant());

            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                int currentSize = li.getDataVolumeSizeGB();
                // For example, size 100 with factor 1.25 gives 125; factor 1.0 gives 100, which is
                // not larger, so 101; with a maximum of 110 the result is capped at 110.
                int newSize = (int) Math.ceil(growthFactor * currentSize);
                if (newSize <= currentSize) {
                    newSize = currentSize + 1;
                }
                if (li.getDataVolumeSizeMaxGB() < newSize) {
                    newSize = li.getDataVolumeSizeMaxGB();
                }

                DisksResizeRequest resizeRequest = new DisksResizeRequest();
                resizeRequest.setSizeGb((long) newSize);

                try {
                    Compute.Disks.Resize resize = apiClient.disks().resize(instanceProjectId, zone, pdv.getGcpDiskId(), resizeRequest);
                    GCPUtils.waitForOperationOrThrow(resize, instanceProjectId, apiClient);

                    // Resizing successful, update DB
                    li.setDataVolumeSizeGB(newSize);

                    growthSuccessful = true;
                } catch (GoogleJsonResponseException e) {
                    // Disk may not be resized now, try to find out if it can be later on, set retry delay
                    logger.warn("Volume cannot be grown", e);
                    GoogleJsonError.ErrorInfo errorInfo = null;
                    // Only the first error entry's reason is used to classify the failure.
                    if (e.getDetails().getErrors() != null && !e.getDetails().getErrors().isEmpty()) {
                        errorInfo = e.getDetails().getErrors().get(0);
                    }
                    // The two recognised reasons are mapped to back-off states stamped with the
                    // current time; the method then returns false and later calls wait out the
                    // matching delay.
                    if (errorInfo != null && "rateLimitExceeded".equals(errorInfo.getReason())) {
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else if (errorInfo != null && "invalidResourceUsage".equals(errorInfo.getReason())) {
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else {
                        // Any other API error throws before the commit below, so neither size nor
                        // growth state is saved.
                        throw new IllegalArgumentException("Unable to resize disk", e);
                    }
                } catch (Exception e) {
                    logger.warn("Volume cannot be grown", e);
                    throw new IllegalArgumentException("Unable to resize disk", e);
                }

                // Both the volume's growth state and the instance's size are saved in the same
                // transaction.
                rwt.getThreadEM().persist(pdv);
                rwt.getThreadEM().persist(li);
                rwt.commit();
            }
		} else {
		    logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
        }
		return growthSuccessful;
	}

	/** {@inheritDoc} */
	@Override
	public void terminatePhysicalInstance(PhysicalInstance pi) {
		LogicalInstance li = pi.getLogicalInstance();
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // The project id is resolved from the physical instance here, whereas the disk operations
        // resolve it from the logical instance.
        String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);

        // The VM is deleted by its stored name and the call waits. The data disk was attached with
        // auto-delete off, so it survives while the boot disk goes with the VM; database rows are
        // not touched.
        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getTenant());

        try {
            Compute.Instances.Delete delete = apiClient.instances().delete(instanceProjectId, zone, pi.getGcpGCEInstanceId());
            GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to terminate instance", e);
        }
	}

    /** {@inheritDoc} */
	@Override
	public void startPhysicalInstance(PhysicalInstance pi) {
	    // Starts the VM and waits, then rewrites the DNS records from the addresses the VM now
	    // reports.
	    LogicalInstance li = pi.getLogicalInstance();
	    FMSettings settings = FMApp.getFMSettingsUnsafe();
	    String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);

	    String zone = li.getGcpZone();

	    Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getTenant());

	    try {
	        logger.infoV("Requesting start of instance li=%s pi=%s gce=%s", li.getId(), pi.getId(), pi.getGcpGCEInstanceId());
	        Compute.Instances.Start start = apiClient.instances().start(instanceProjectId, zone, pi.getGcpGCEInstanceId());
	        GCPUtils.waitForOperationOrThrow(start, instanceProjectId, apiClient);
	    } catch (Exception e){
			throw new IllegalArgumentException("Unable to start instance", e);
	    }
        
        // Register with the correct GCP DNS service if needed
        updateDnsRecords(apiClient, clientService.getCloudDNSClient(li.getTenant()), li.getTenant(), settings, pi);
    }

    /** {@inheritDoc} */
    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        // Stops the VM and waits; DNS records are left as they are.
        LogicalInstance li = pi.getLogicalInstance();
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);

        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getTenant());

        try {
            logger.infoV("Requesting stop of instance li=%s pi=%s gce=%s", li.getId(), pi.getId(), pi.getGcpGCEInstanceId());
            Compute.Instances.Stop stop = apiClient.instances().stop(instanceProjectId, zone, pi.getGcpGCEInstanceId());
            GCPUtils.waitForOperationOrThrow(stop, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to stop instance", e);
        }
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        // Uses a GCE reset, which restarts the VM like a hardware reset rather than shutting down
        // the guest.
        LogicalInstance li = pi.getLogicalInstance();
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);

        String zone = li.getGcpZone();

        Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getTenant());

        try {
            logger.infoV("Requesting reboot of instance li=%s pi=%s gce=%s", li.getId(), pi.getId(), pi.getGcpGCEInstanceId());
            com.daltetra.dss.shadelib.com.google.api.services.compute.Compute.Instances.Reset reset = apiClient.instances().reset(instanceProjectId, zone, pi.getGcpGCEInstanceId());
            GCPUtils.waitForOperationOrThrow(reset, instanceProjectId, apiClient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to reboot instance", e);
        }
    }

    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance) {
        // No specific initialization for GCP
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        // No specific configuration for GCP
    }

    /** {@inheritDoc}, this implementation lists all available instances in all the instance projects
     * of the given physical instances */
    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        // Builds one state per requested physical instance, keyed by GCE instance name. It then
        // lists every instance of each distinct instance project across all zones and marks each
        // one it finds as existing, and as up when RUNNING. Instances not found keep the values
        // set by the state constructor; a failed listing is logged and leaves that project's
        // instances unmarked.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        Compute apiClient = clientService.getAPIClient(tenant);
        Map<String, PhysicalInstanceCloudState> cloudStateMap = new HashMap<>();

        // The set lists each project once, however many instances live in it.
        Set<String> instanceProjectIds = Sets.newHashSet();
        for (PhysicalInstance pi : piList) {
            cloudStateMap.put(pi.getGcpGCEInstanceId(), new PhysicalInstanceCloudState(pi));
            String instanceProjectId = GCPUtils.getInstanceProjectId(pi, tenant, settings);
            instanceProjectIds.add(instanceProjectId);
        }

        for (String instanceProjectId : instanceProjectIds) {
            try {
                com.daltetra.dss.shadelib.com.google.api.services.compute.Compute.Instances.AggregatedList list = apiClient.instances().aggregatedList(instanceProjectId);
                InstanceAggregatedList instancesList = list.execute();
                while (true) {
                    if (instancesList.getItems() != null) {
                        for (Map.Entry<String, InstancesScopedList> zoneInstances : instancesList.getItems().entrySet()) {
                            if (zoneInstances.getValue() == null || zoneInstances.getValue().getInstances() == null) {
                                continue;
                            }
                            for (Instance instance : zoneInstances.getValue().getInstances()) {
                                PhysicalInstanceCloudState state = cloudStateMap.get(instance.getName());
                                // Other VMs of the project are not in the map; they are logged and
                                // skipped.
                                if (state == null) {
                                    logger.warn("Received instance state about a non-requested instance: " + instance.getName());
                                    continue;
                                }
                                state.cloudMachineExists = true;
                                // Only RUNNING counts as up; states such as STOPPING or TERMINATED
                                // only mark the machine as existing.
                                if (instance.getStatus().equalsIgnoreCase("RUNNING")) {
                                    state.cloudMachineIsUp = true;
                                }
                            }
                        }
                        // Pagination follows the same token pattern as the zone listing.
                        list.setPageToken(instancesList.getNextPageToken());
                        if (list.getPageToken() == null) {
                            break;
                        }
                    }
                    instancesList = list.execute();
                }
            } catch (Exception e) {
                // Listing failures are treated as the instances of the project being unavailable
                logger.warn("Failed to describe instances, they are probably not available", e);
            }
        }

        return cloudStateMap.values();
    }

	/** {@inheritDoc} */
	@Override
	public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv,
			PublicPhysicalInstanceStatus status) {
        // Fills the GCP fields of a status: project, zone, VM name, data disk name, IP addresses
        // and running and transition flags. It then derives the private and public URLs and
        // reports the remaining growth back-off.
        LogicalInstance li = pi.getLogicalInstance();
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);

        String zone = li.getGcpZone();
		status.gcpProjectId = instanceProjectId;
		status.gcpZone = zone;
        status.externalURL = pi.getLogicalInstance().getExternalURL();

        // Check running status
        Compute apiClient = clientService.getAPIClient(li.getTenant());
        try {
            // A physical instance without a GCE id yet is described under a placeholder name, so
            // the request still names an instance; the resulting API error marks the machine as
            // missing.
            Compute.Instances.Get get = apiClient.instances().get(instanceProjectId, zone, StringUtils.defaultIfEmpty(pi.getGcpGCEInstanceId(), "not-yet-started"));
            Instance instance = get.execute();
            status.cloudMachineExists = true;
            status.gcpInstanceName = instance.getName();
            // The data disk is taken to be the first disk not flagged as boot; with none, the name
            // is reported empty.
            AttachedDisk dataDisk = instance.getDisks().stream().filter(d -> d.getBoot() == null || !d.getBoot()).findFirst().orElse(null);
            status.gcpDataVolumeName = (dataDisk == null) ? "" : dataDisk.getDeviceName();
            if (instance.getStatus().equalsIgnoreCase("RUNNING")) {
                status.cloudMachineIsUp = true;
            } else {
                // Only STOPPING sets the transition flag, but every status other than RUNNING adds
                // a fatal message.
                if (instance.getStatus().equalsIgnoreCase("STOPPING")) {
					status.cloudInTransition = true;
                }
                status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine is not RUNNING: it is '%s'", instance.getStatus());
            }
            if (instance.getNetworkInterfaces().isEmpty()) {
                status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine has no network interface");
            } else {
                // Only the first network interface and its first access config are read.
                NetworkInterface networkInterface = instance.getNetworkInterfaces().get(0);
                status.privateIP = networkInterface.getNetworkIP();
                if (networkInterface.getAccessConfigs() == null || networkInterface.getAccessConfigs().isEmpty()) {
                    // Lacking public access is reported as info, not as a fatal error.
                    status.statusMessages.withInfo(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine has a network without public access");
                } else {
                    AccessConfig accessConfig = networkInterface.getAccessConfigs().get(0);
                    status.publicIP = accessConfig.getNatIP();
                }
            }
        } catch (GoogleJsonResponseException e) {
            // API errors mark the machine as missing and add a fatal message; other I/O errors are
            // thrown.
            logger.warn("Failed to describe instance, it's probably not available", e);
            status.cloudMachineExists = false;
            status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the GCE machine: %s", e.getContent());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to inspect instance", e);
        }

        // Compute private and public URLs
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        status.privateDNS = pi.getPrivateDnsName();
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        status.publicDNS = pi.getPublicDnsName();
        // A configured external URL replaces the derived public URL.
        if(StringUtils.isBlank(status.externalURL)) {
            status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
        } else {
            status.publicURL = status.externalURL;
        }

        // Compute growth rate limits timeouts
        if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT) {
            // For example, with the 100,000 ms delay and a state set 40,000 ms ago, 60,000 ms
            // remain, reported as 0 hour(s) and 1 minute(s); with this delay the hour count is
            // always 0.
            long remainingTimeMillis = GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
            if (0 < remainingTimeMillis) {
                long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis);
                long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis - (1000 * 60 * 60 * remainingHours));
                status.statusMessages.withWarningV(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW, "GCP volume exceeded the growth rate limit. Remaining time before next growth: %d hour(s) and %d minute(s)", remainingHours, remainingMinutes);
            }
        }
    }

    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        String prefix = virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://";
        if(dnsName != null) {
            return StringUtils.removeEnd(prefix + dnsName, ".");
        }
        if(ip != null) {
            return prefix + ip;
        }
        return null;
    }

    /**
     * Replaces the A record named recordName in a managed zone. It collects the record sets of
     * every page, then sends one change that deletes any existing A record with exactly that name
     * and adds a new one pointing at ip with a 300 s TTL. Both parts travel in the same Change, so
     * they are applied together.
     */
    private void addOrUpdateDNSRecord(Dns dnsClient, String projectId, String zoneId, String recordName, String ip) {
        try {
            logger.info("Update DNS record " + recordName + " in " + zoneId + " of " + projectId);

            // Get current values
            List<ResourceRecordSet> records = Lists.newArrayList();
            Dns.ResourceRecordSets.List listing = dnsClient.resourceRecordSets().list(projectId, "global", zoneId);
            ResourceRecordSetsListResponse list = listing.execute();
            while (true) {
                if (list.getRrsets() != null) {
                    records.addAll(list.getRrsets());
                }
                // The loop stops on the response's token; setting the token on the request first
                // prepares the next page fetch.
                listing.setPageToken(list.getNextPageToken());
                if (list.getNextPageToken() == null) {
                    break;
                }
                list = listing.execute();
            }

            // The name must match exactly as stored in the zone, including any trailing dot, or
            // the old record is not deleted.
            ResourceRecordSet existing = records.stream().filter(r -> r.getType().equals("A") && r.getName().equals(recordName)).findAny().orElse(null);
            ResourceRecordSet added = new ResourceRecordSet();
            added.setName(recordName);
            added.setType("A");
            added.setTtl(300);
            added.setRrdatas(Lists.newArrayList(ip));
            Change change = new Change();
            if(existing != null) {
                change.setDeletions(Lists.newArrayList(existing));
            }
            change.setAdditions(Lists.newArrayList(added));
            dnsClient.changes().create(projectId, "global", zoneId, change).execute();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Returns a managed zone's DNS name, used as the suffix of instance record names and
     * certificate names; any failure is wrapped as IllegalArgumentException.
     */
    private String getDnsNameFromZoneId(Dns dnsClient, String projectId, String zoneId) {
        try {
            logger.info("Get DNS zone name for " + zoneId + " of " + projectId);

            // Get current values
            ManagedZone zone = dnsClient.managedZones().get(projectId, "global", zoneId).execute();
            return zone.getDnsName();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to adjust DNS records", e);
        }
    }

    /**
     * Reads the private and public IP from the VM's first network interface. Then, depending on
     * the virtual network's DNS strategy, it writes A records and stores the resulting names on
     * the physical instance, each in its own committed transaction. Other strategies write
     * nothing.
     */
    private void updateDnsRecords(Compute apiClient, Dns dnsClient, Tenant tenant, FMSettings settings, PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();
        String vmInstanceId = pi.getGcpGCEInstanceId();
        String instanceProjectId = GCPUtils.getInstanceProjectId(li, tenant, settings);
        String networkProjectId = GCPUtils.getNetworkProjectId(li.getVirtualNetwork(), tenant, settings);

        String zone = li.getGcpZone();
        String privateIP = null;
        String publicIP = null;

        // Get Private and public IP
        try {
            // An API error here is only logged and leaves both addresses null; other I/O errors
            // are thrown.
            Compute.Instances.Get get = apiClient.instances().get(instanceProjectId, zone, StringUtils.defaultIfEmpty(vmInstanceId, "not-yet-started"));
            Instance instance = get.execute();
            if (!instance.getNetworkInterfaces().isEmpty()) {
                NetworkInterface networkInterface = instance.getNetworkInterfaces().get(0);
                privateIP = networkInterface.getNetworkIP();
                if(networkInterface.getAccessConfigs() != null && !networkInterface.getAccessConfigs().isEmpty()) {
                    AccessConfig accessConfig = networkInterface.getAccessConfigs().get(0);
                    publicIP = accessConfig.getNatIP();
                }
            }
        } catch (GoogleJsonResponseException e) {
            logger.warn("Failed to describe instance, it's probably not available", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to inspect instance", e);
        }
        

        // Register with the correct GCP DNS service if needed
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        VirtualNetwork.DNSStrategy dnsStrategy = virtualNetwork.getDnsStrategy();
        switch(dnsStrategy) {
            // The private and public zones are optional and handled independently: either, both or
            // neither may get a record.
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                // Set private DNS name
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPrivateIPZoneId())) {
                    logger.infoV("Update DNS record for private IP for instance li=%s, pi=%s, gce=%s", li.getId(), pi.getId(), vmInstanceId);
                    String zoneId = virtualNetwork.getGcpCloudDnsPrivateIPZoneId();
                    // Zone names come from the network project, where the records are also
                    // written.
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String privateDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, privateDnsName, privateIP);
                    try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        pi.setPrivateDnsName(privateDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }
                // Set public DNS name
                if (StringUtils.isNotBlank(virtualNetwork.getGcpCloudDnsPublicIPZoneId())) {
                    logger.infoV("Update DNS record for public IP for instance li=%s, pi=%s, gce=%s", li.getId(), pi.getId(), vmInstanceId);
                    String zoneId = virtualNetwork.getGcpCloudDnsPublicIPZoneId();
                    String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                    String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, publicIP);
                    // Save publicDnsName
                    try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                        pi.setPublicDnsName(publicDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }
                break;
            // Only a public record is written, in the tenant's managed zone under the per-tenant
            // subzone, built as in generateFMInfo so it matches the certificate name.
            case FM_MANAGED_CLOUD_DNS_SERVICE:
                logger.infoV("Update DNS record for public IP for instance li=%s, pi=%s, gce=%s", li.getId(), pi.getId(), vmInstanceId);
                String zoneId = li.getTenant().getGcpCloudDnsManagedZoneId();
                String zoneName = getDnsNameFromZoneId(dnsClient, networkProjectId, zoneId);
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                
                String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), subzone, zoneName);
                addOrUpdateDNSRecord(dnsClient, networkProjectId, zoneId, publicDnsName, publicIP);
                // Save publicDnsName
                try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    pi.setPublicDnsName(publicDnsName);
                    rwt.getThreadEM().persist(pi);
                    rwt.commit();
                }
                break;
            default:
                break;
        }
    }
}
