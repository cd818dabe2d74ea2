/*
 * Manages the life of Compute Engine virtual machines and their persistent data disks for logical
 * instances. It creates data disks, either empty or from stored snapshots, and it snapshots,
 * resizes and deletes them; it also creates, starts, stops, resets and deletes the VMs. Each
 * operation works out the instance project and zone, gets a Compute client for the virtual
 * network's cloud account, sends a request and blocks on GCPUtils.waitForOperationOrThrow, turning
 * failures into IllegalArgumentException. Rows for physical instances, volumes and creation states
 * are written through ReadWriteTransaction blocks, and labels come from TagService plus a partner
 * label read from the tenant license. The zone picked when the first data volume is created is
 * stored on the logical instance, and the later methods that need a zone read it from there, so
 * volume creation must come before VM creation.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.License;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.json.GoogleJsonError;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.Compute;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.ComputeRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.AcceleratorConfig;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.AccessConfig;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Address;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.AttachedDisk;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.AttachedDiskInitializeParams;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.CustomerEncryptionKey;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Disk;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.DisksResizeRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.GlobalSetLabelsRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Image;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Instance;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.InstanceAggregatedList;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.InstancesScopedList;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Metadata;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.NetworkInterface;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Scheduling;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.ServiceAccount;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Snapshot;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Tags;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.Zone;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.ZoneList;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.compute.model.ZoneSetLabelsRequest;
import com.daltetra.fm.legacy.shadelibgcp.com.google.api.services.iam.v1.Iam;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.server.tag.TagService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only final injected collaborators and static constants, so each call rebuilds its context
 * (project, zone, API client) from the LogicalInstance or PhysicalInstance it is given.
 */
public class GCPCloudInstanceService implements CloudInstanceServiceInterface {

	private final GCPClientService clientService;
	private final DatabaseAccessService dbService;
	private final InstancesCRUDService instancesService;
	private final InstancesEventLogService eventsLogService;
	private final GCPDNSService gcpdnsService;
	private final CloudCryptoService cryptoService;
	private final FMApp fmApp;
	private final TagService tagService;
	private final InstanceImagesSettingsRepository instanceImagesSettingsRepository;
	/**
	 * Used only by generateFMInfo, to get the domain names put into the instance certificate.
	 */
	private final FQDNService<?, ?> fqdnService;
	/**
	 * Supplies the public, private and full lists of DNS zone ids that terminatePhysicalInstance
	 * and updateDnsRecords write to.
	 */
	private final GCPDnsZoneResolverService gcpDnsZoneResolverService;

	/**
	 * 100 * 1000 ms is 100 seconds. growPhysicalDataVolume waits at least this long after a
	 * rate-limit error before it resizes again, and fillPhysicalStatusWithCloudSpecificData counts
	 * down the same delay for its warning.
	 */
	public static final long GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS = 100 * 1000L;
	// Retry every minute
	public static final long AWS_DISK_OPTIMIZING_RETRY_DELAY_MILLIS = 60 * 1000L;

	/**
	 * Label put on every disk, snapshot and VM created here when the tenant license gives no
	 * partner URN; see buildGoogleTrackerTag.
	 */
	private static final CloudTag FALLBACK_GOOGLE_PARTNER_CLOUDTAG = new CloudTag("goog-partner-solution", "partner-solution-id-placeholder");

	/**
	 * Constructor injection only: it stores the collaborators and makes no calls.
	 */
	@Autowired
	public GCPCloudInstanceService(GCPClientService clientService, DatabaseAccessService dbService, InstancesCRUDService instancesService,
			InstancesEventLogService eventsLogService, GCPDNSService gcpdnsService,
			CloudCryptoService cryptoService, FMApp fmApp, TagService tagService,
			InstanceImagesSettingsRepository instanceImagesSettingsRepository, FQDNService<?, ?> fqdnService, GCPDnsZoneResolverService gcpDnsZoneResolverService) {
		this.clientService = clientService;
		this.dbService = dbService;
		this.instancesService = instancesService;
		this.eventsLogService = eventsLogService;
		this.gcpdnsService = gcpdnsService;
		this.cryptoService = cryptoService;
		this.fmApp = fmApp;
		this.tagService = tagService;
		this.instanceImagesSettingsRepository = instanceImagesSettingsRepository;
		this.fqdnService = fqdnService;
		this.gcpDnsZoneResolverService = gcpDnsZoneResolverService;
	}

	/**
	 * Adds two fields to the shared user-data payload: whether the VM must restrict
	 * metadata-server access, and the secret id of a custom certificate. generateFMInfo fills it,
	 * and CloudInstanceServiceUtils.generateUserData serializes it into the VM's user-data
	 * metadata item.
	 */
	static class GCPInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
		boolean restrictGcpMetadataServerAccess;
		String sslCertificateGcpSecretId;
	}

	/**
	 * Fills the common fields first through CloudInstanceServiceUtils.fillFMInfo. It then adds
	 * certificate settings chosen by the virtual network's HTTPS strategy, and last the
	 * metadata-restriction flag from the instance settings template. createPhysicalInstance calls
	 * it once per VM, while it builds the metadata.
	 */
	private GCPInstanceUserDataFMInfo generateFMInfo(Tenant tenant, FMSettings settings, LogicalInstance li) {
		GCPInstanceUserDataFMInfo fmInfo = new GCPInstanceUserDataFMInfo();
		CloudInstanceServiceUtils.fillFMInfo(cryptoService, fmInfo, settings, li, fmApp);
		VirtualNetwork virtualNetwork = li.getVirtualNetwork();
		switch (virtualNetwork.getHttpsStrategy()) {
			case NONE:
				// No SSL
				break;
			case SELF_SIGNED:
			case LETSENCRYPT: {
				FQDNService.FQDNs fqdns = fqdnService.getFQDNs(virtualNetwork, li.getLabel());

				// This is the same OR that createPhysicalInstance uses to decide whether the VM
				// gets a NAT access config. Public FQDNs are only asked for when either the
				// network or the logical instance requests a public IP.
				boolean doesInstanceHavePublicIp = virtualNetwork.isGcpAssignPublicIP() || li.isGcpAssignPublicIP();
				// The filtered FQDNs and the logical instance's extra names both go into the
				// certificate list, and names that appear in both are not removed here.
				List<String> fqdnList = fqdns.filter(doesInstanceHavePublicIp, true).asList();
				fmInfo.domainNamesForCertificate.addAll(fqdnList);
				fmInfo.domainNamesForCertificate.addAll(li.getAdditionalDomainNamesForCertificate());
				// Boolean.parseBoolean returns false for an unset variable, so staging mode is on
				// only when DKU_FMMAIN_CERTBOT_STAGING reads "true", in any letter case.
				fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
				fmInfo.contactMail = virtualNetwork.getContactMail();
				break;
			}
			case CUSTOM_CERTIFICATE:
				// With a custom certificate, the material is passed on exactly as stored on the
				// logical instance: key storage mode, PEM and secret id.
				fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
				fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
				fmInfo.sslCertificateGcpSecretId = li.getSslCertificateGcpSecretId();
				break;
			case AWS_ACM_PCA:
				// A network set to AWS_ACM_PCA fails here. createPhysicalInstance then stops after
				// its physical instance row is committed but before any VM insert is sent.
				throw new NotImplementedException("AWS ACM PCA");
		}
		// Read from the template for every HTTPS strategy, including NONE.
		fmInfo.restrictGcpMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictGcpMetadataServerAccess();
		return fmInfo;
	}

	/**
	 * Returns a configured name unchanged when it is not blank; otherwise it builds
	 * dss-<label>-<type>-<8 random chars>. The filter keeps only lowercase letters, digits and
	 * hyphens, and it runs before any lowercasing, so label "My_Lab-1" becomes "yab-1". With type
	 * "vm" this gives "dss-yab-1-vm-" plus the suffix. Every caller lowercases the result,
	 * configured names included.
	 */
	private String getResourceName(String resourceName, LogicalInstance li, String resourceType) {
		return StringUtils.isBlank(resourceName) ?
				"dss-" + li.getLabel().replaceAll("[^a-z0-9\\-]", "") + "-" + resourceType + "-" + SecretKeyGenerator.generate(8) :
				resourceName;
	}

	/**
	 * Checks that the template's startup service account exists in the network cloud account's
	 * project before an instance is created. A template with no service account returns before any
	 * remote call. A 403 is logged and accepted, because having no right to look does not show the
	 * account is missing. Every other failure becomes an IllegalArgumentException that names the
	 * account and the cloud account label.
	 */
	@Override
	public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
		Iam iamClient = clientService.getCloudIAMClient(vn.getCloudAccountOrVirtualCloudAccount());
		String serviceAccount = ist.getStartupServiceAccount();
		if (StringUtils.isEmpty(serviceAccount)) {
			// No service account defined for instance
			return;
		}
		String cloudAccount = vn.getCloudAccountOrVirtualCloudAccount().getLabel();
		try {
			// The resource path is projects/<gcp project id of the network cloud
			// account>/serviceAccounts/<account>.
			Iam.Projects.ServiceAccounts.Get account = iamClient.projects().serviceAccounts().get(
					"projects/" + vn.getCloudAccountOrVirtualCloudAccount().getGcpProjectId() + "/serviceAccounts/" + serviceAccount);
			if (account.isEmpty()) {
				throw new IllegalArgumentException("The service account '" + serviceAccount
						+ "' was not found when using the network cloud account '" + cloudAccount + "'.");
			}
			// The response is discarded; the call matters only for the exception it may throw.
			account.execute();
		} catch (GoogleJsonResponseException gexc) {
			if(gexc.getStatusCode() == 403) {
				logger.info("No right to check if service account exist.");
				// let's ignore and go ahead
			} else {
				throw new IllegalArgumentException("The service account '" + serviceAccount
						+ "' was not found when using the network cloud account '" + cloudAccount
						+ "': " + gexc.getMessage());
			}
		} catch (Exception exc) {
			throw new IllegalArgumentException("The service account '" + serviceAccount
					+ "' was not found when using the network cloud account '" + cloudAccount
					+ "': " + exc.getMessage());
		}
	}


	/**
	 * Creates the empty data disk for a new logical instance and waits for it. It then records a
	 * creation-state snapshot and a PhysicalDataVolume in the caller's transaction, which it does
	 * not commit. This is also where the instance's zone is chosen and written onto the logical
	 * instance; later disk and VM calls read it back from there.
	 */
	@Override
	public PhysicalDataVolume createInitialPhysicalDataVolume(ReadWriteTransaction rwt, LogicalInstance li) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());

		String zone;
		try {
			// Uses the network's fixed zone if one is set, or else picks a zone in the network's
			// region; see getZoneFromVirtualNetwork.
			zone = getZoneFromVirtualNetwork(instanceProjectId, apiClient, li.getVirtualNetwork());
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to get zone from virtual network's region", e);
		}
		// Save the selected zone so later operations use it
        li.setGcpZone(zone);

		// The labels are the tags that apply to the instance plus the partner label. fromCloudTags
		// turns that list into the key/value map that the Disk API takes.
		Map<String, String> labels = GCPUtils.fromCloudTags(tagService.getCloudApplicableTags(li)
				.with(List.of(buildGoogleTrackerTag(li.getTenant()))));

		// The disk type is a zonal URL in the instance project, e.g.
		// projects/p/zones/z/diskTypes/<data volume type>. The size is the logical instance's
		// configured GB, widened to long.
		Disk disk = new Disk()
				.setName(getResourceName(li.getGcpDataVolumeName(), li, "data-disk").toLowerCase()) //GCP needs low lettercase
				.setDescription("Datadir for " + li.getLabel() + " (DSS managed by FM)")
				.setLabels(labels)
				.setSizeGb((long) li.getDataVolumeSizeGB())
				.setType(String.format("projects/%s/zones/%s/diskTypes/%s", instanceProjectId, zone, li.getDataVolumeType()));
		// With encryption on, a CustomerEncryptionKey is attached even when no KMS key name is
		// set; the object is then left empty.
		if (li.getEncryptDataVolume()) {
			CustomerEncryptionKey diskEncryptionKey = new CustomerEncryptionKey();
			if (StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
				diskEncryptionKey.setKmsKeyName(li.getDataVolumeEncryptionKey());
			}
			disk.setDiskEncryptionKey(diskEncryptionKey);
		}
		try {
			// Blocks until the disk operation ends. Any failure becomes IllegalArgumentException
			// before any row is persisted.
			Compute.Disks.Insert insert = apiClient.disks().insert(instanceProjectId, zone, disk);
			GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to create disk", e);
		}

		// The creation state receives the image id resolved for the chosen zone, looked up in the
		// images settings by the instance's image id; getGCPCIIdForRegion is called with a zone
		// here, just as in createPhysicalInstance.
		PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
		pics.setgcpCIId((FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId()))
				.getGCPCIIdForRegion(zone));

		PhysicalDataVolume pdv = new PhysicalDataVolume();
		// The id is "pdv-" plus 8 random characters, lowercased.
		pdv.setId("pdv-" + SecretKeyGenerator.generate(8).toLowerCase());
		pdv.setLogicalInstance(li);
		// What gets stored as the GCP disk id is the disk name that was sent. Resize, snapshot,
		// delete and attach calls pass it back as the disk name.
		pdv.setGcpDiskId(disk.getName());
		pdv.setCreationState(pics);
		// Starting at OK lets the first growPhysicalDataVolume call resize at once, with no delay
		// check.
		pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
		// Both entities are only persisted; the caller owns rwt and decides when to commit.
		rwt.getThreadEM().persist(pics);
		rwt.getThreadEM().persist(pdv);

		return pdv;
	}

	@Override
	public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(ReadWriteTransaction rwt,
			LogicalInstance li, String externalSnapshotId) {
		// Always throws: this provider cannot create a volume from a snapshot id outside this
		// system.
		throw new UnsupportedOperationException("This feature is not supported for GCP instances");
	}

	/**
	 * Returns the network's configured zone if there is one. Otherwise it pages through all zones
	 * of the project and picks one whose region matches the network's region, throwing
	 * IllegalArgumentException when none does. No zone is stored here; the caller saves the result
	 * on the logical instance.
	 */
	private String getZoneFromVirtualNetwork(String projectId, Compute apiClient, VirtualNetwork vn) throws IOException {
		String zone = vn.getGcpZone();
		String subnetworkRegion = vn.getGcpRegion();
		if (StringUtils.isBlank(zone)) {
			logger.info("No zone specified by virtual network, picking a zone of region " + subnetworkRegion);
			Compute.Zones.List list = apiClient.zones().list(projectId);
			ZoneList zonesList = list.execute();
			while (true) {
				if (zonesList.getItems() != null) {
					for (Zone zoneItem : zonesList.getItems()) {
						String zoneRegion = zoneItem.getRegion();
						// Zone regions come back as URLs, so only the part after the last slash is
						// compared: ".../regions/europe-west1" gives "europe-west1".
						if (zoneRegion.contains("/")) {
							zoneRegion = zoneRegion.substring(zoneRegion.lastIndexOf('/') + 1);
						}
						if (StringUtils.equals(subnetworkRegion, zoneRegion)) {
							zone = zoneItem.getName();
							// This break leaves only the for loop. Paging goes on, so a match on a
							// later page replaces one found on an earlier page.
							break;
						}
					}
				}
				// The same request object is reused with the next page token, and a null token
				// ends the loop.
				list.setPageToken(zonesList.getNextPageToken());
				if (list.getPageToken() == null) {
					break;
				} else {
					zonesList = list.execute();
				}
			}
			if (StringUtils.isBlank(zone)) {
				throw new IllegalArgumentException("Could not find a usable zone in region " + subnetworkRegion);
			}
		}
		return zone;
	}

	/**
	 * Follows the same steps as createInitialPhysicalDataVolume, but the disk starts from the GCP
	 * snapshot stored on the given DataVolumeSnapshot. It reuses the zone already stored on the
	 * logical instance rather than choosing one. snapshotId must name an existing
	 * DataVolumeSnapshot row.
	 */
	@Override
	public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(ReadWriteTransaction rwt,
			LogicalInstance li, String snapshotId) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());

		DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);

		// The snapshot's id is passed to the tag service together with the instance, so the new
		// disk's labels can refer to the snapshot it was restored from.
		Map<String, String> labels = GCPUtils.fromCloudTags(tagService.getCloudApplicableTags(li, Optional.empty(), Optional.of(dvs.getId()))
				.with(List.of(buildGoogleTrackerTag(li.getTenant()))));
		Disk disk = new Disk()
				.setName(getResourceName(li.getGcpDataVolumeName(), li, "data-disk").toLowerCase()) //GCP needs low lettercase
				.setDescription("Datadir for " + li.getLabel() + " (DSS managed by FM)")
				.setSizeGb((long) li.getDataVolumeSizeGB())
				.setType(String.format("projects/%s/zones/%s/diskTypes/%s", instanceProjectId, zone, li.getDataVolumeType()))
				.setSourceSnapshot(String.format("global/snapshots/%s", dvs.getGcpSnapshotId()))
				.setLabels(labels);
		// Encryption is set up the same way as for a new disk: an empty key object when no KMS key
		// name is configured.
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

		PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
		pics.setgcpCIId((FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId()))
				.getGCPCIIdForRegion(zone));

		PhysicalDataVolume pdv = new PhysicalDataVolume();
		pdv.setId("pdv-" + SecretKeyGenerator.generate(8).toLowerCase());
		pdv.setLogicalInstance(li);
		pdv.setGcpDiskId(disk.getName());
		pdv.setCreationState(pics);
		pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
		rwt.getThreadEM().persist(pics);
		rwt.getThreadEM().persist(pdv);

		return pdv;
	}

	/**
	 * Snapshots the instance's data disk and returns a new DataVolumeSnapshot that is not
	 * persisted; the caller must save it. The snapshot is stored in the region of the instance
	 * zone. If looking up that region fails, it uses the dku.fm.gcp.snapshot.default-location
	 * property, which defaults to "eu", and logs a warning.
	 */
	@Override
	public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		String zone = li.getGcpZone();

		//In order to store a snapshot to proper region
		String region;
		try {
			region = GCPUtils.getRegionOfZone(instanceProjectId, zone, apiClient);
		} catch (Exception e) {
			region = DKUApp.getProperty("dku.fm.gcp.snapshot.default-location", "eu");
			logger.warn("Unable to get region from zone '" + zone + "', default set to '" + region + "'", e);
		}

		// A data volume is required: without one there is no disk to snapshot, so the method
		// throws before any remote call.
		PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		if(pdv == null) {
			throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());
		}
		// One timestamp feeds both the snapshot description and the returned row's creation date,
		// so the two always match.
		long now = System.currentTimeMillis();

		Map<String, String> labels = GCPUtils.fromCloudTags(tagService.getSnapshotCloudApplicableTags(li, snapshotType, description, Optional.empty())
				.with(List.of(buildGoogleTrackerTag(li.getTenant()))));

		Snapshot snapshot = new Snapshot()
				.setName("dss-snap-" + SecretKeyGenerator.generate(8).toLowerCase()) //GCP needs low lettercase
				.setDescription(String.format("fm-snap-%s-%s-%s",
						li.getId(), description, DKUDateUtils.isoFormatFileFriendlyLocal(now)))
				.setStorageLocations(Lists.newArrayList(region))
				.setLabels(labels);

		try {
			Compute.Disks.CreateSnapshot createSnapshot = apiClient.disks().createSnapshot(instanceProjectId,
					zone,
					pdv.getGcpDiskId(),
					snapshot);
			GCPUtils.waitForOperationOrThrow(createSnapshot, instanceProjectId, apiClient);
		} catch (GoogleJsonResponseException googleException) {
			GoogleJsonError error = googleException.getDetails();
			if (error != null && error.getCode() == 404) {
				throw new VolumeNotFoundException(pdv.getGcpDiskId(), new RuntimeException(googleException));
			}
			throw new IllegalArgumentException("Unable to create snapshot", googleException);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to create snapshot", e);
		}

		DataVolumeSnapshot dvs = new DataVolumeSnapshot();
		// The row id uses 12 random characters, and the GCP snapshot id is the name chosen above,
		// not a value read from the API response.
		dvs.setId("dvs-" + SecretKeyGenerator.generate(12).toLowerCase());
		dvs.setLogicalInstance(li);
		dvs.setGcpSnapshotId(snapshot.getName());
		dvs.setCreationDate(now);
		dvs.setSnapshotType(snapshotType);
		dvs.setDescription(description);
		return dvs;
	}

	/**
	 * Snapshots are addressed by project and name only, so no zone goes into the request. Any
	 * failure throws, including a snapshot that is already gone.
	 */
	@Override
	public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance li) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			Compute.Snapshots.Delete delete = apiClient.snapshots().delete(instanceProjectId, dataVolumeSnapshot.getGcpSnapshotId());
			GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to delete snapshot", e);
		}
	}

	/**
	 * A 404 from the delete counts as success, because the disk is already gone, so repeating the
	 * call after a successful delete does not throw. Every other failure throws
	 * IllegalArgumentException.
	 */
	@Override
	public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance li) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			Compute.Disks.Delete delete = apiClient.disks().delete(instanceProjectId, zone, physicalDataVolume.getGcpDiskId());
			GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
		} catch (GoogleJsonResponseException e) {
			if (e.getStatusCode() != 404) { // Already not found
				throw new IllegalArgumentException("Unable to delete disk", e);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to delete disk", e);
		}
	}

	/**
	 * Reads the size of the disk the snapshot was taken from. A null size becomes 0, and the long
	 * is cut down to int with intValue.
	 */
	@Override
	public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(dvs.getLogicalInstance(), settings);
		Compute apiClient = clientService.getAPIClient(dvs.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			Snapshot snapshot = apiClient.snapshots().get(instanceProjectId, dvs.getGcpSnapshotId()).execute();
			return Optional.ofNullable(snapshot.getDiskSizeGb()).orElse(0L).intValue();
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to retrieve snapshot", e);
		}
	}

	/**
	 * Works out the image's disk size in GB from one of the id shapes listed below. A project
	 * named in the path is used for the lookup; a bare name is looked up in the instance project.
	 * Ids that contain slashes but match neither pattern, failed lookups and null sizes all fall
	 * back to 32.
	 */
	private long getImageSize(Compute apiClient, String instanceProjectId, String imageId) {
		//imageId examples:
		//projects/sap-certification/global/images/sles11sp4-sap-gceid-20160622-02-179
		//projects/ubuntu-os-cloud/global/images/ubuntu-1510-wily-v20160329
		//ubuntu-1510-wily
		//projects/imageproject/global/images/family/myimage
		Pattern imageFamilyWithProject = Pattern.compile("^(.*/)?projects/([^/]+)/global/images/family/(.*)$");
		// The family pattern is tried first because this broader pattern also matches family paths
		// and would treat "family/<name>" as an image name.
		Pattern imageIdWithProject = Pattern.compile("^(.*/)?projects/([^/]+)/global/images/(.*)$");
		Matcher imageFamilyWithProjectMatch = imageFamilyWithProject.matcher(imageId);
		Matcher imageIdWithProjectMatch = imageIdWithProject.matcher(imageId);
		Long imageSize = null;
		try {
			if (imageFamilyWithProjectMatch.matches()) {
				// For "projects/imageproject/global/images/family/myimage", group 2 is
				// "imageproject" and group 3 is "myimage", and the lookup resolves the family to
				// its current image.
				imageSize = apiClient.images().getFromFamily(imageFamilyWithProjectMatch.group(2), imageFamilyWithProjectMatch.group(3))
						.execute().getDiskSizeGb();
			} else if (imageIdWithProjectMatch.matches()) {
				imageSize = apiClient.images().get(imageIdWithProjectMatch.group(2), imageIdWithProjectMatch.group(3)).execute().getDiskSizeGb();
			} else if (!imageId.contains("/")) {
				// no slashes: this is v1 image id, referring to the same project as the instance
				imageSize = apiClient.images().get(instanceProjectId, imageId).execute().getDiskSizeGb();
			}
		} catch (Exception e) {
			logger.warn("Unable to inspect image to get disk size, assuming 20GB", e);
		}
		if (imageSize == null) {
			imageSize = 32L;
		}
		return imageSize;
	}

	/**
	 * Static, so it is set when the class loads, even though it is declared below methods that use
	 * it.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.gcp.instances");

	/**
	 * Creates a VM for a logical instance whose data volume already exists and returns the new
	 * physical instance id. The order is: commit the PhysicalInstance row; build the boot disk,
	 * data disk, network, service account, metadata and accelerators; relabel the data disk;
	 * insert the VM and wait; store the VM name on the row; add DNS records; relabel linked
	 * snapshots. If a step fails after the first commit, the row is left without a GCE instance
	 * id.
	 */
	@Override
	public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException {
		FMSettings settings = fmApp.getFMSettings();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		// The subnetwork path uses the network project, while disks, machine type and the instance
		// itself use the instance project; each comes from its own GCPUtils call.
		String networkProjectId = GCPUtils.getNetworkProjectId(li.getVirtualNetwork(), li.getTenant(), settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());

		PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		if (pdv == null) {
			throw new IllegalStateException("No PDV for instance: " + li.getId());
		}

		// Forces the tenant to load, because it is read again later for labels and for the
		// user-data payload.
		Hibernate.initialize(li.getTenant());
		Tenant tenant = li.getTenant();
		assert tenant != null;

		// The VM name comes from getResourceName with type "vm" and is lowercased. It is also the
		// value later stored as the GCE instance id.
		String dssInstance = getResourceName(li.getGcpInstanceName(), li, "vm").toLowerCase();
		String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12).toLowerCase();
		logger.info("Creating the physical instance: " + physicalInstanceId);

		// Mark instance for starting as early as possible.
		PhysicalInstance pi = new PhysicalInstance();
		// This transaction commits before any cloud call, so the physical instance is in the
		// database while its VM is still being built. Cloud-state polling can therefore meet it
		// before it has a GCE name.
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
			pi.setId(physicalInstanceId);
			pi.setLogicalInstance(li);
			pi.setCreationState(pics);
			rwt.getThreadEM().persist(pics);
			rwt.getThreadEM().persist(pi);
			rwt.commit();
		}
		logger.info("Created the physical instance: " + physicalInstanceId);

		String cloudInstanceType = li.getCloudInstanceType();
		eventsLogService.addEventASync_NT(li, null, "pi-creation-started",
				JF.obj()
						.with("physicalInstanceId", physicalInstanceId)
						.with("cloudInstanceType", cloudInstanceType)
						.with("imageId", li.getImageId()));

		VirtualNetwork vn = li.getVirtualNetwork();
		String diskName = pdv.getGcpDiskId();
		String subnetworkName = vn.getGcpSubnetwork();
		String subnetworkRegion = vn.getGcpRegion();

		Map<String, String> labels = GCPUtils.fromCloudTags(tagService.getCloudApplicableTags(li, physicalInstanceId)
				.with(List.of(buildGoogleTrackerTag(tenant))));

		// Take into account imageSize and raise it to rootVolumeSizeGB if larger
		String imageId = (instanceImagesSettingsRepository.getAll().get(li.getImageId())).getGCPCIIdForRegion(zone);
		long imageSize = getImageSize(apiClient, instanceProjectId, imageId);
		if (li.getRootVolumeSizeGB() != null) {
			imageSize = Math.max(imageSize, li.getRootVolumeSizeGB().intValue());
		}
		// The boot disk uses the data volume's disk type; there is no separate root volume type
		// here.
		String rootVolumeType = li.getDataVolumeType();
		logger.infoV("Created OS disk with size=%s and type=%s", imageSize, rootVolumeType);
		AttachedDiskInitializeParams installDiskParams = new AttachedDiskInitializeParams()
				.setSourceImage(imageId)
				.setDiskSizeGb(imageSize)
				.setDiskType(String.format("projects/%s/zones/%s/diskTypes/%s", instanceProjectId, zone, rootVolumeType))
				.setLabels(labels);
		// The boot disk is built from the image together with the VM and deleted with it
		// (autoDelete true), unlike the data disk below.
		AttachedDisk installDisk = new AttachedDisk()
				.setDeviceName("install")
				.setInitializeParams(installDiskParams)
				.setType("PERSISTENT")
				.setBoot(true)
				.setMode("READ_WRITE")
				.setAutoDelete(true);
		// Root encryption is switched on by its own flag but uses the data volume's KMS key name.
		if (li.getEncryptRootVolume()) {
			CustomerEncryptionKey diskEncryptionKey = new CustomerEncryptionKey();
			if (StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
				diskEncryptionKey.setKmsKeyName(li.getDataVolumeEncryptionKey());
			}
			installDisk.setDiskEncryptionKey(diskEncryptionKey);
		}

		Disk existingDataDisk = null;
		// Fetching the data disk checks that it exists and provides its label fingerprint and
		// source snapshot for relabelling below. A 404 becomes an IllegalStateException that names
		// the disk and the template. Any other API error is rethrown unchanged, so
		// existingDataDisk is never null after this block.
		try {
			existingDataDisk = apiClient.disks().get(instanceProjectId, zone, diskName).execute();
		} catch (GoogleJsonResponseException e) {
			GoogleJsonError error = e.getDetails();
			if (error != null && error.getCode() == 404) {
				throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'",
						pdv.getGcpDiskId(), li.getInstanceSettingsTemplate().getId()));
			}
			throw e;
		}

		// The existing disk is attached by its full zonal path, with its name as the device name.
		// autoDelete is false, so deleting the VM keeps the data.
		AttachedDisk dataDisk = new AttachedDisk()
				.setDeviceName(diskName)
				.setSource(String.format("projects/%s/zones/%s/disks/%s", instanceProjectId, zone, diskName))
				.setType("PERSISTENT")
				.setBoot(false)
				.setMode("READ_WRITE")
				.setAutoDelete(false);

		// An empty list gives the VM no external address. One ONE_TO_ONE_NAT config is added when
		// the network or the instance asks for a public IP.
		List<AccessConfig> accessConfigs = Lists.newArrayList();
		logger.info("Assign Public IP: " + li.isGcpAssignPublicIP() + " / " + vn.isGcpAssignPublicIP()
				+ " -> " + StringUtils.defaultIfBlank(li.getGcpPublicIPId(), "** auto **"));
		if (vn.isGcpAssignPublicIP() || li.isGcpAssignPublicIP()) {
			AccessConfig accessConfig = new AccessConfig()
					.setName("Instance NAT")
					.setKind("ONE_TO_ONE_NAT");
			// Keep fixed IP if asked to
			if (li.isGcpAssignPublicIP() && StringUtils.isNotBlank(li.getGcpPublicIPId())) {
				// A reserved address is used only when the instance itself asks for a public IP
				// and names one. It is looked up by name in the network's region within the
				// instance project, and its IP string becomes natIP. A failed lookup propagates as
				// IOException.
				Address address = apiClient.addresses().get(instanceProjectId, subnetworkRegion, li.getGcpPublicIPId()).execute();
				accessConfig.setNatIP(address.getAddress());
			}
			accessConfigs.add(accessConfig);
		}

		NetworkInterface networkInterface = new NetworkInterface()
				.setSubnetwork(String.format("projects/%s/regions/%s/subnetworks/%s", networkProjectId, subnetworkRegion, subnetworkName))
				.setAccessConfigs(accessConfigs);
		// Without a fixed private IP, the request sets no network IP.
		if (StringUtils.isNotBlank(li.getGcpPrivateIP())) {
			networkInterface.setNetworkIP(li.getGcpPrivateIP());
		}

		String serviceAccountEmail = null;
		if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupServiceAccount())) {
			serviceAccountEmail =  li.getInstanceSettingsTemplate().getStartupServiceAccount();
		}
		List<ServiceAccount> serviceAccounts = Lists.newArrayList();
		// A VM gets a service account only when the template names one, and then with the
		// cloud-platform scope. Otherwise the list stays empty.
		if (StringUtils.isNotBlank(serviceAccountEmail)) {
			serviceAccounts.add(new ServiceAccount()
					.setEmail(serviceAccountEmail)
					.setScopes(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform")));
		}

		// Building the user data calls generateFMInfo, which is where an unsupported HTTPS
		// strategy stops the creation.
		String userData = CloudInstanceServiceUtils.generateUserData(generateFMInfo(tenant, settings, li));
		logger.info("Sending metadata:\n" + userData);
		List<Metadata.Items> metadataItems = Lists.newArrayList(new Metadata.Items()
				.setKey("user-data")
				.setValue(userData));
		// Blocking project-wide SSH keys is sent only when the template asks for it; there is no
		// explicit false.
		if (li.getInstanceSettingsTemplate().isGcpBlockProjectWideKeys()) {
			metadataItems.add(new Metadata.Items()
					.setKey("block-project-ssh-keys")
					.setValue("true"));
		}
		if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getGcpSshKey())) {
			metadataItems.add(new Metadata.Items()
					.setKey("ssh-keys")
					.setValue("centos:" + li.getInstanceSettingsTemplate().getGcpSshKey().trim()));
		}
		Metadata metadata = new Metadata().setItems(metadataItems);

		Map<String, Integer> accelerators = Maps.newHashMap();
		// Extract accelerators from instance type, e.g. "type(name=count,...)"
		Pattern acceleratorsPattern = Pattern.compile("^(.*)\\((.*)\\)$");
		Matcher acceleratorsMatcher = acceleratorsPattern.matcher(cloudInstanceType);
		// For "n1-standard-8(accel-a=2, accel-b)", the machine type becomes "n1-standard-8" and
		// the map holds accel-a→2 and accel-b→1. A type with no parentheses leaves the map empty.
		if (acceleratorsMatcher.matches()) {
			String acceleratorsDesc = acceleratorsMatcher.group(2);
			cloudInstanceType = acceleratorsMatcher.group(1);

			for (String acceleratorDesc : acceleratorsDesc.split(",")) {
				String acceleratorName = acceleratorDesc.trim();
				int acceleratorCount = 1;
				// Get number of accelerators
				Pattern acceleratorPattern = Pattern.compile("^(.*)=([0-9]+)$");
				Matcher acceleratorMatcher = acceleratorPattern.matcher(acceleratorName);
				if (acceleratorMatcher.matches()) {
					acceleratorName = acceleratorMatcher.group(1).trim();
					acceleratorCount = Integer.parseInt(acceleratorMatcher.group(2));
				}
				// Parse accelerator name
				acceleratorName = acceleratorName.replace("${projectId}", instanceProjectId).replace("${zone}", zone);
				accelerators.put(acceleratorName, acceleratorCount);
			}
		}

		// The boot disk is listed before the data disk. fillPhysicalStatusWithCloudSpecificData
		// later takes the first non-boot disk as the data disk.
		Instance instance = new Instance()
				.setName(dssInstance)
				.setLabels(labels)
				.setDisks(Lists.newArrayList(
						installDisk,
						dataDisk))
				.setMachineType(String.format("projects/%s/zones/%s/machineTypes/%s", instanceProjectId, zone, cloudInstanceType))
				.setNetworkInterfaces(Lists.newArrayList(networkInterface))
				.setServiceAccounts(serviceAccounts)
				.setMetadata(metadata);
		// When accelerators are present, the VM is also set not to restart automatically and to
		// terminate on host maintenance.
		if (!accelerators.isEmpty()) {
			instance.setGuestAccelerators(accelerators.entrySet().stream()
					.map(a -> new AcceleratorConfig()
							.setAcceleratorType(a.getKey())
							.setAcceleratorCount(a.getValue()))
					.collect(Collectors.toList()));
			instance.setScheduling(new Scheduling()
					.setAutomaticRestart(false)
					.setOnHostMaintenance("TERMINATE"));
		}
		if (StringUtils.isNotBlank(vn.getGcpNetworkTags())) {
			Tags networkTags = new Tags();
			// The tags are split on commas without trimming, so "a, b" gives "a" and " b" with its
			// leading space.
			networkTags.setItems(Lists.newArrayList(vn.getGcpNetworkTags().split(",")));
			instance.setTags(networkTags);
		}

		try {

			// The disk's source snapshot id, when not blank, is passed to the tag service so the
			// labels can reflect the restore.
			Optional<String> restoredFromFMSnapshotIdOptional = Optional.ofNullable(existingDataDisk.getSourceSnapshotId()).filter(StringUtils::isNotBlank);
			Map<String, String> dataDiskLabels = GCPUtils.fromCloudTags(tagService.getCloudApplicableTags(li, Optional.of(physicalInstanceId), restoredFromFMSnapshotIdOptional)
					.with(List.of(buildGoogleTrackerTag(tenant))));

			// setLabels must be sent the disk's current label fingerprint, read just above. Any
			// IOException from it, API errors included, is logged and skipped, so the VM is still
			// created.
			String previousLabelFingerprint = existingDataDisk.getLabelFingerprint();
			ZoneSetLabelsRequest tagsRequest = new ZoneSetLabelsRequest().setLabelFingerprint(previousLabelFingerprint)
					.setLabels(dataDiskLabels);
			apiClient.disks().setLabels(
					instanceProjectId,
					zone,
					existingDataDisk.getName(),
					tagsRequest)
					.execute();
		} catch (IOException e) {
			logger.warnV(e, "Unable to update tags on data disk '%s' in zone '%s' from project '%s'. Skipping.",
					existingDataDisk.getName(), zone, instanceProjectId);
		}

		try {
			// A failed insert or wait becomes IllegalArgumentException. At that point the row
			// committed earlier exists without a GCE instance id.
			Compute.Instances.Insert insert = apiClient.instances().insert(instanceProjectId, zone, instance);
			GCPUtils.waitForOperationOrThrow(insert, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to create instance", e);
		}
		// The VM name serves as its instance id everywhere; getPhysicalInstanceCloudStates matches
		// cloud instances to rows by this name.
		String vmInstanceId = instance.getName();
		eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started",
				JF.obj().with("physicalInstanceId", physicalInstanceId).with("gcpGCEInstanceId", vmInstanceId));
		// The data disk is attached as part of the insert, so the attach event is logged as soon
		// as the insert completes.
		eventsLogService.addEventASync_NT(li, null, "pi-volume-attached",
				JF.obj().with("physicalInstanceId", physicalInstanceId).with("gcpGCEInstanceId", vmInstanceId));

		logger.info("Updating physical instance: " + physicalInstanceId + " with VM instance id: " + vmInstanceId);
		// The row is found again inside a new transaction, rather than reusing the object from the
		// first one, before the VM name is stored.
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			pi = dbService.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);
			pi.setGcpGCEInstanceId(vmInstanceId);
			rwt.getThreadEM().persist(pi);
			rwt.commit();
		}

		// Runs after the commit, so updateDnsRecords reads the stored VM name from pi when it
		// describes the instance.
		updateDnsRecords(apiClient, pi);

		try {
			// Update tags for linked snapshots
			List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class,
					"SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
			if (snapshots == null || snapshots.isEmpty()) {
				logger.debugV("The instance '%s' has no linked snapshots, or none was found", li.getLabel());
			} else {
				// Each linked snapshot that has a GCP id is relabelled to carry the new physical
				// instance id. If one snapshot fails, that is logged and the others continue; the
				// outer catch keeps a failing query from breaking the creation.
				snapshots.stream()
						.filter(snapshot -> StringUtils.isNotBlank(snapshot.getGcpSnapshotId()))
						.forEach(snapshot -> {
							try {
								Snapshot gcpSnapshot = apiClient.snapshots().get(instanceProjectId, snapshot.getGcpSnapshotId()).execute();
								CloudTagList newSnapshotLabels = tagService.getSnapshotCloudApplicableTags(li, physicalInstanceId, snapshot.getSnapshotType(), snapshot.getDescription(), Optional.empty())
										.with(List.of(buildGoogleTrackerTag(tenant)));
								GlobalSetLabelsRequest request = new GlobalSetLabelsRequest()
										.setLabelFingerprint(gcpSnapshot.getLabelFingerprint())
										.setLabels(GCPUtils.fromCloudTags(newSnapshotLabels));
								apiClient.snapshots().setLabels(instanceProjectId, snapshot.getGcpSnapshotId(), request).execute();
							} catch (IOException e) {
								logger.warnV(e, "Error updating labels on snapshot '%s' for instance '%s'. Skipping.", snapshot.getGcpSnapshotId(), li.getLabel());
							}
						});
			}
		} catch (Exception e) {
			logger.warnV(e, "Error updating labels on snapshots for instance '%s'. Skipping.", li.getLabel());
		}
		return physicalInstanceId;
	}

	/**
	 * Tries one resize of the data disk and returns true only when it succeeds. It runs when the
	 * growth state is OK, or when the retry delay for an earlier error has passed: 60 s after
	 * AWS_OPTIMTIZING, 100 s after AWS_RATE_LIMIT. Otherwise it returns false without any remote
	 * call.
	 */
	@Override
	public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
		PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		logger.info("growPhysicalDataVolume pdv.getGrowthState()=" + pdv.getGrowthState()
		+ " pdv.getLastGrowthStateChangedTimestamp()=" + pdv.getLastGrowthStateChangedTimestamp());
		boolean growthSuccessful = false;
		// Growth states are named after AWS but reused for GCP
		long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
		if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK ||
				// Diks optimizing is retried quickly
				((AWS_DISK_OPTIMIZING_RETRY_DELAY_MILLIS < dslc) && (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING))
				||
				// Rate limit is slow to retry
				((GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS < dslc) && (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT)))
		{
			FMSettings settings = FMApp.getFMSettingsUnsafe();
			String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
			String zone = li.getGcpZone();
			Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
			try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
				int currentSize = li.getDataVolumeSizeGB();
				// For growthFactor 1.2 and 100 GB, ceil(120.0) gives 120. A factor of 1.0 or less
				// would give 100 or less, so it is raised to 101 so the disk always grows by at
				// least 1 GB before the cap.
				int newSize = (int)Math.ceil(growthFactor * currentSize);
				if (newSize <= currentSize) {
					newSize = currentSize + 1;
				}
				// The cap comes last: with a 110 GB maximum, 120 becomes 110.
				if (li.getDataVolumeSizeMaxGB() < newSize) {
					newSize = li.getDataVolumeSizeMaxGB();
				}
				DisksResizeRequest resizeRequest = new DisksResizeRequest();
				resizeRequest.setSizeGb((long) newSize);
				try {
					Compute.Disks.Resize resize = apiClient.disks().resize(instanceProjectId, zone, pdv.getGcpDiskId(), resizeRequest);
					GCPUtils.waitForOperationOrThrow(resize, instanceProjectId, apiClient);
					// The logical instance's size is updated only after the resize operation has
					// finished.
					li.setDataVolumeSizeGB(newSize);
					growthSuccessful = true;
				} catch (GoogleJsonResponseException e) {
					logger.warn("Volume cannot be grown", e);
					// The reason of the first error decides what happens next. rateLimitExceeded
					// and invalidResourceUsage each record a growth state and timestamp, then the
					// method commits and returns false. Any other reason throws, and this
					// transaction is not committed.
					GoogleJsonError.ErrorInfo errorInfo = null;
					if (e.getDetails().getErrors() !=null && !e.getDetails().getErrors().isEmpty()) {
						errorInfo = e.getDetails().getErrors().get(0);
					}
					if ((errorInfo != null) && "rateLimitExceeded".equals(errorInfo.getReason())) {
						pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT); // TODO Rename the enums on aws
						pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
					} else if ((errorInfo != null) && "invalidResourceUsage".equals(errorInfo.getReason())) {
						pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING); // TODO Rename the enums on aws
						pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
					} else {
						throw new IllegalArgumentException("Unable to resize disk", e);
					}
				} catch (Exception e) {
					logger.warn("Volume cannot be grown", e);
					throw new IllegalArgumentException("Unable to resize disk", e);
				}
				// Both are saved so that a changed growth state or a new size is committed
				// together.
				rwt.getThreadEM().persist(pdv);
				rwt.getThreadEM().persist(li);
				rwt.commit();
			}
		} else {
			logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
		}
		return growthSuccessful;
	}

	/**
	 * Deletes the VM, waits for it, then removes the A records for the instance label from every
	 * DNS zone the resolver returns for the network. Only the VM is deleted: the boot disk goes
	 * with it, but the data disk was attached with autoDelete false and remains. If the delete
	 * fails, the DNS records are left in place.
	 */
	@Override
	public void terminatePhysicalInstance(PhysicalInstance pi) {
		LogicalInstance li = pi.getLogicalInstance();
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);
		String zone = li.getGcpZone();
		CloudAccount account = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		Compute apiClient = clientService.getAPIClient(account);
		try {
			Compute.Instances.Delete delete = apiClient.instances().delete(instanceProjectId, zone, pi.getGcpGCEInstanceId());
			GCPUtils.waitForOperationOrThrow(delete, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to terminate instance", e);
		}
		gcpDnsZoneResolverService.getDnsZones(li.getVirtualNetwork()).asList().forEach(
				zoneId -> gcpdnsService.removeDNSRecords(account, zoneId, pi.getLogicalInstance().getLabel(), DNSService.RecordType.A)
		);
	}

	/**
	 * Starts the VM and waits for it, then rewrites the DNS records from the IPs the VM reports
	 * after the start.
	 */
	@Override
	public void startPhysicalInstance(PhysicalInstance pi) {
		LogicalInstance li = pi.getLogicalInstance();
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			logger.infoV("Requesting start of instance li=%s pi=%s gce=%s", pi.getId(), li.getId(), pi.getGcpGCEInstanceId());
			Compute.Instances.Start start = apiClient.instances().start(instanceProjectId, zone, pi.getGcpGCEInstanceId());
			GCPUtils.waitForOperationOrThrow(start, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to start instance", e);
		}
		updateDnsRecords(apiClient, pi);
	}

	/**
	 * Stops the VM and waits for it; DNS records are not touched.
	 */
	@Override
	public void stopPhysicalInstance(PhysicalInstance pi) {
		LogicalInstance li = pi.getLogicalInstance();
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			logger.infoV("Requesting stop of instance li=%s pi=%s gce=%s", pi.getId(), li.getId(), pi.getGcpGCEInstanceId());
			Compute.Instances.Stop stop = apiClient.instances().stop(instanceProjectId, zone, pi.getGcpGCEInstanceId());
			GCPUtils.waitForOperationOrThrow(stop, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to start instance", e);
		}
	}

	/**
	 * Uses the Compute reset call, which restarts the VM without shutting down the guest, and
	 * waits for it.
	 */
	@Override
	public void rebootPhysicalInstance(PhysicalInstance pi) {
		LogicalInstance li = pi.getLogicalInstance();
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(pi, settings);
		String zone = li.getGcpZone();
		Compute apiClient = clientService.getAPIClient(pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {
			logger.infoV("Requesting reboot of instance li=%s pi=%s gce=%s", pi.getId(), li.getId(), pi.getGcpGCEInstanceId());
			Compute.Instances.Reset reset = apiClient.instances().reset(instanceProjectId, zone, pi.getGcpGCEInstanceId());
			GCPUtils.waitForOperationOrThrow(reset, instanceProjectId, apiClient);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to start instance", e);
		}
	}

	@Override
	public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance physicalInstance) {
		// Nothing to do
	}

	@Override
	public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
		// Nothing to do
	}

	/**
	 * Groups the physical instances by cloud account, so each account's client is built once and
	 * queried once per project, then joins all the resulting states into one list.
	 */
	@Override
	public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		return piList.stream()
				.collect(Collectors.groupingBy(physicalInstance -> physicalInstance.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()))
				.entrySet().stream()
				.flatMap(e -> getPhysicalInstanceCloudStates(e.getKey(), tenant, e.getValue(), settings).stream())
				.collect(Collectors.toList());
	}


	/**
	 * Creates one state per physical instance, keyed by GCE instance name. It then lists the
	 * instances of each distinct instance project across all zones and marks each match as
	 * existing, and as up when its status is RUNNING. States that the listing never returns keep
	 * the flags they were created with. Two physical instances with the same GCE id, or both with
	 * none, share one key, so only the later one's state is returned.
	 */
	private Collection<PhysicalInstanceCloudState> getPhysicalInstanceCloudStates(CloudAccount cloudAccount, Tenant tenant, Collection<PhysicalInstance> piList, FMSettings settings) {
		Compute apiClient = clientService.getAPIClient(cloudAccount);
		Map<String, PhysicalInstanceCloudState> cloudStateMap = new HashMap<>();

		Set<String> instanceProjectIds = Sets.newHashSet();
		for (PhysicalInstance pi : piList) {
			cloudStateMap.put(pi.getGcpGCEInstanceId(), new PhysicalInstanceCloudState(pi));
			String instanceProjectId = GCPUtils.getInstanceProjectId(pi, tenant, settings);
			instanceProjectIds.add(instanceProjectId);
		}

		for (String instanceProjectId : instanceProjectIds) {
			try {
				// aggregatedList returns a scoped list per zone, and zones without instances come
				// back with null entries, which are skipped below.
				Compute.Instances.AggregatedList list = apiClient.instances().aggregatedList(instanceProjectId);
				InstanceAggregatedList instancesList = list.execute();
				while (true) {
					if (instancesList.getItems() != null) {
						for (Map.Entry<String, InstancesScopedList> zoneInstances : instancesList.getItems().entrySet()) {
							if (zoneInstances.getValue() == null || zoneInstances.getValue().getInstances() == null) {
								continue;
							}
							for (Instance instance : zoneInstances.getValue().getInstances()) {
								PhysicalInstanceCloudState state = cloudStateMap.get(instance.getName());
								if (state == null) {
									// This may happen quickly at the beginning of provisioning, when we haven't saved the name from the GCE
									logger.warn("Received instance state about a non-requested instance: " + instance.getName());
									continue;
								}
								state.cloudMachineExists = true;
								if (instance.getStatus().equalsIgnoreCase("RUNNING")) {
									state.cloudMachineIsUp = true;
								}
							}
						}
					}
					list.setPageToken(instancesList.getNextPageToken());
					if (list.getPageToken() == null) {
						break;
					} else {
						instancesList = list.execute();
					}
				}
			} catch (Exception e) {
				logger.warn("Failed to describe instances, they are probably not available", e);
			}
		}
		return cloudStateMap.values();
	}

	/**
	 * Fills the status with project, zone, machine state, IPs, URLs and a growth warning. A GCE
	 * API error is reported as a fatal status message rather than thrown; other I/O failures throw
	 * IllegalArgumentException.
	 */
	@Override
	public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
		LogicalInstance li = pi.getLogicalInstance();
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, settings);
		String zone = li.getGcpZone();
		status.gcpProjectId = instanceProjectId;
		status.gcpZone = zone;
		status.externalURL = pi.getLogicalInstance().getExternalURL();

		Compute apiClient = clientService.getAPIClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount());
		try {

			// An id not yet saved is replaced by a fixed name, so the request is still well formed
			// and its not-found error lands in the catch below.
			Instance instance = apiClient.instances().get(instanceProjectId, zone, StringUtils.defaultIfEmpty(pi.getGcpGCEInstanceId(), "not-yet-started")).execute();
			status.cloudMachineExists = true;
			status.gcpInstanceName = instance.getName(); // Actually the id
			// The data disk is taken to be the first disk not marked as boot; with none, the name
			// is set to empty.
			AttachedDisk dataDisk = instance.getDisks().stream().filter(d -> d.getBoot() == null || !d.getBoot()).findFirst().orElse(null);
			status.gcpDataVolumeName = dataDisk == null ? "" : dataDisk.getDeviceName();

			// Any status other than RUNNING adds a fatal message, and STOPPING also marks the
			// machine as in transition.
			if (instance.getStatus().equalsIgnoreCase("RUNNING")) {
				status.cloudMachineIsUp = true;
			} else {
				if (instance.getStatus().equalsIgnoreCase("STOPPING")) {
					status.cloudInTransition = true;
				}
				status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine is not RUNNING: it is '%s'", instance.getStatus());
			}

			if (instance.getNetworkInterfaces().isEmpty()) {
				status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine has no network interface");
			} else {
				// Only the first network interface and its first access config are read; a VM
				// without an access config gets an info message and keeps a null public IP.
				NetworkInterface networkInterface = instance.getNetworkInterfaces().get(0);
				status.privateIP = networkInterface.getNetworkIP();
				if (networkInterface.getAccessConfigs() != null && !networkInterface.getAccessConfigs().isEmpty()) {
					AccessConfig accessConfig = networkInterface.getAccessConfigs().get(0);
					status.publicIP = accessConfig.getNatIP();
				} else {
					status.statusMessages.withInfo(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "GCE machine has a network without public access");
				}
			}

		} catch (GoogleJsonResponseException e) {
			// A missing instance (404) is not logged
			if (e.getStatusCode() != 404) {
				logger.warn("Failed to describe instance.", e);
			}
			// Not equivalent to instance.getStatus != RUNNING (instance may be starting up).
			status.cloudMachineExists = false;
			status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED,
					"Failed to get the status of the GCE machine: %s", e.getContent());
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to inspect instance", e);
		}

		VirtualNetwork virtualNetwork = li.getVirtualNetwork();
		status.privateDNS = pi.getPrivateDnsName();
		// Each URL is built from the DNS name when there is one, or else from the IP; a non-blank
		// external URL replaces the computed public URL.
		status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);

		status.publicDNS = pi.getPublicDnsName();
		if (StringUtils.isBlank(status.externalURL)) {
			status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
		} else {
			status.publicURL = status.externalURL;
		}

		// Warn if volume is in degraded state
		if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT) {
			// With the 100 s delay and a state change 40 s ago, 60,000 ms remain, shown as 0 hours
			// and 1 minute. Once the delay has passed, the value is zero or negative and no
			// warning is added.
			long remainingTimeMillis = GCP_DISK_RATE_LIMIT_RETRY_DELAY_MILLIS
					- System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
			if (0 < remainingTimeMillis) {
				long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis);
				// Whole hours are removed first, so only the leftover minutes are counted.
				long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis - (remainingHours * 3600000L));
				status.statusMessages.withWarningV(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW,
						"GCP volume exceeded the growth rate limit. Remaining time before next growth: %d hour(s) and %d minute(s)", remainingHours, remainingMinutes);
			}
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
	 * Builds the goog-partner-solution label from the partner.google.urn property of the tenant's
	 * license JSON. A null or blank license, or a license without that property, gives the
	 * fallback label. The license is parsed again on every call.
	 */
	private CloudTag buildGoogleTrackerTag(Tenant tenant) {
		return Optional.ofNullable(tenant.getLicense())
				.filter(StringUtils::isNotBlank)
				.map(licenseText -> JSON.parse(licenseText, License.class))
				.flatMap(license -> Optional.ofNullable((String) license.content.properties.get("partner.google.urn")))
				.map(urn -> new CloudTag("goog-partner-solution", urn))
				.orElse(FALLBACK_GOOGLE_PARTNER_CLOUDTAG);
	}

	/**
	 * Reads the VM's current private and public IPs from the cloud. Then, in one transaction, it
	 * adds a public record in the network's public DNS zone and a private record in its private
	 * zone, each only when that zone is configured and the IP is known, and stores the returned
	 * record names on the physical instance. A GCE API error from the describe call is logged and
	 * leaves both IPs null, so no record is written, but pi is still saved.
	 */
	private void updateDnsRecords(Compute apiClient, PhysicalInstance pi) {
		FMSettings settings = FMApp.getFMSettingsUnsafe();
		LogicalInstance li = pi.getLogicalInstance();
		VirtualNetwork virtualNetwork = li.getVirtualNetwork();
		// Avoid duplicating state, so getting DNS state from the instance works "after the fact", even if the DNS record has not been added yet
		String vmInstanceId = pi.getGcpGCEInstanceId();
		String instanceProjectId = GCPUtils.getInstanceProjectId(li, virtualNetwork.getTenant(), settings);
		String zone = li.getGcpZone();
		String privateIP = null;
		String publicIP = null;
		try {
			Instance instance = apiClient.instances().get(instanceProjectId, zone, StringUtils.defaultIfEmpty(vmInstanceId, "not-yet-started")).execute();
			if (!instance.getNetworkInterfaces().isEmpty()) {
				// As in the status method, only the first interface and its first access config
				// are read.
				NetworkInterface networkInterface = instance.getNetworkInterfaces().get(0);
				privateIP = networkInterface.getNetworkIP();
				if (networkInterface.getAccessConfigs() != null && !networkInterface.getAccessConfigs().isEmpty()) {
					AccessConfig accessConfig = networkInterface.getAccessConfigs().get(0);
					publicIP = accessConfig.getNatIP();
				}
			}
		} catch (GoogleJsonResponseException e) {
			logger.warn("Failed to describe instance, it's probably not available", e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to inspect instance", e);
		}

		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			if (publicIP != null) {
				// Copied into final locals so the lambdas can capture them.
				String finalPublicIP = publicIP;
				gcpDnsZoneResolverService.getPublicDnsZoneId(virtualNetwork).ifPresent(zoneId -> {
					PhysicalDNSRecord physicalDNSRecord = gcpdnsService.addDNSRecord(virtualNetwork.getCloudAccountOrVirtualCloudAccount(), zoneId, DNSService.ZoneType.PUBLIC, li.getLabel(), finalPublicIP);
					pi.setPublicDnsName(physicalDNSRecord.getName());
				});
			}

			if (privateIP != null) {
				String finalPrivateIP = privateIP;
				gcpDnsZoneResolverService.getPrivateDnsZoneId(virtualNetwork).ifPresent(zoneId -> {
					PhysicalDNSRecord physicalDNSRecord = gcpdnsService.addDNSRecord(virtualNetwork.getCloudAccountOrVirtualCloudAccount(), zoneId, DNSService.ZoneType.PRIVATE, li.getLabel(), finalPrivateIP);
					pi.setPrivateDnsName(physicalDNSRecord.getName());
				});
			}

			// Saved even when no record was added, so names set by the lambdas are committed in
			// the same transaction.
			rwt.getThreadEM().persist(pi);
			rwt.commit();
		}
	}
}
