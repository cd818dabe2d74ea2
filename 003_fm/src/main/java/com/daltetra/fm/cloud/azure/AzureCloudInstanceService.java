/*
 * Provisions and manages virtual machines, managed disks, snapshots, network interfaces, public
 * IPs and DNS records on Azure for logical instances, and reports their live cloud state. Every
 * cloud call goes through a client obtained from AzureClientService for the virtual network's
 * cloud account (or virtual cloud account), so one instance's resources are always handled under
 * that single account. Creating an instance takes a fixed order: a data volume record must exist
 * first, then a physical instance row is committed, then the NIC and VM are created, and last the
 * VM id, DNS names and snapshot tags are saved. Startup and runtime managed identities are swapped
 * on the VM around the startup phase by the two configure hooks, and status reads combine VM data
 * with DNS names stored by createDnsRecords or computed by FQDNService.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.fluent.models.DiskInner;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.ApiErrorException;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.CachingTypes;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.CreationSourceType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.Disk;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.DiskSkuTypes;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.DiskStorageAccountTypes;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.Disks;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.Encryption;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.EncryptionType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.ImageReference;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.PowerState;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.Snapshot;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.Snapshots;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.StorageAccountTypes;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachine;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachineDataDisk;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachineSizeTypes;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.VirtualMachines;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.msi.models.Identities;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.msi.models.Identity;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.Network;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NetworkInterface;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.NicIpConfiguration;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIPSkuType;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.network.models.PublicIpAddress;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.AvailabilityZoneId;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.resources.fluentcore.arm.ResourceId;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.TerminationProtectionException;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.CloudAccount;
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
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.server.tag.TagService;
import com.daltetra.fm.utils.DnsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Azure implementation of the cloud instance service; it holds no mutable state of its own, and
 * every method fetches fresh Azure objects by id for each call.
 */
public class AzureCloudInstanceService implements CloudInstanceServiceInterface {

	/**
	 * Source of Azure clients; each call passes the cloud account that owns the resources being
	 * touched.
	 */
	private final AzureClientService clientService;
	private final DatabaseAccessService dbService;
	
	private final InstancesCRUDService instancesService;
	private final InstancesEventLogService eventsLogService;
	private final AzureImageCacheService imageCacheService;
	private final AzureDNSService azureDNSservice;
	private final CloudCryptoService cryptoService;
	private final FMApp fmApp;

	/**
	 * Two tag services are injected by qualifier: the default-keys one tags disks, NICs, public
	 * IPs, VMs and snapshots, while the sanitized-keys one is used only for DNS record tags in
	 * createDnsRecords.
	 */
	private final TagService defaultKeysTagService;
	private final TagService sanitizedKeysTagService;
	/**
	 * Gives the public and private fully qualified names used both for certificate domain lists
	 * and as a fallback for status DNS names when none are stored on the physical instance.
	 */
	private final FQDNService<?, ?> fqdnService;
	private final AzureDnsZoneResolverService azureDnsZoneResolverService;
	
	/**
	 * Spring constructor injection; the two TagService parameters are told apart only by their
	 * qualifiers, so swapping them would change which key style lands on which resource.
	 */
	@Autowired
	public AzureCloudInstanceService(
			AzureClientService clientService,
			DatabaseAccessService dbService,
			InstancesCRUDService instancesService,
			InstancesEventLogService eventsLogService,
			AzureImageCacheService imageCacheService,
			AzureDNSService azureDNSservice,
			CloudCryptoService cryptoService,
			FMApp fmApp,
			@Qualifier("defaultKeys") TagService defaultKeysTagService,
			@Qualifier("sanitizedKeys") TagService sanitizedKeysTagService,
			FQDNService<?, ?> fqdnService,
			AzureDnsZoneResolverService azureDnsZoneResolverService
			) {
		this.clientService = clientService;
		this.dbService = dbService;
		this.instancesService = instancesService;
		this.eventsLogService = eventsLogService;
		this.imageCacheService = imageCacheService;
		this.azureDNSservice = azureDNSservice;
		this.cryptoService = cryptoService;
		this.fmApp = fmApp;
		this.defaultKeysTagService = defaultKeysTagService;
		this.sanitizedKeysTagService = sanitizedKeysTagService;
		this.fqdnService = fqdnService;
		this.azureDnsZoneResolverService = azureDnsZoneResolverService;
	}
	
	/**
	 * Azure-specific payload added to the common instance user data; generateFMInfo fills its
	 * fields and createPhysicalInstance serializes it through
	 * CloudInstanceServiceUtils.generateUserData into the VM custom data, so the fields are read
	 * only through that serialization.
	 */
	@SuppressWarnings("unused")
	static class AzureInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
		String azureSSLCertificateSecretName;
		String azureSSLCertificateSecretVersion;
		String azureKeyvaultURL;
		String azureSSLCertificateName;
		String azureSSLCertificateVersion;
		InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
		String azureUserAssignedManagedServiceClientId;
		boolean restrictAzureMetadataServerAccess;
		String runtimeManagedIdentity;
	}
	
	/**
	 * Builds the user-data payload for a new VM: the common fields come from
	 * CloudInstanceServiceUtils.fillFMInfo, then the certificate settings depend on the network's
	 * HTTPS strategy, and the metadata-access flag and runtime identity are set in every case.
	 */
	private AzureInstanceUserDataFMInfo generateFMInfo(FMSettings settings, LogicalInstance li) {
		AzureInstanceUserDataFMInfo fmInfo = new AzureInstanceUserDataFMInfo();
		CloudInstanceServiceUtils.fillFMInfo(cryptoService, fmInfo, settings, li, fmApp);
		
		VirtualNetwork virtualNetwork = li.getVirtualNetwork();
		// SELF_SIGNED and LETSENCRYPT feed domain names to certificate issuance,
		// CUSTOM_CERTIFICATE passes the stored certificate details and a managed identity client
		// id, AWS_ACM_PCA is rejected, and any other strategy adds nothing.
		switch (virtualNetwork.getHttpsStrategy()) {
		case SELF_SIGNED, LETSENCRYPT -> {
			FQDNService.FQDNs fqdns = fqdnService.getFQDNs(virtualNetwork, li.getLabel());
			// The instance counts as having a public IP if either the network or the logical
			// instance asks for one; the same rule is used in createDnsRecords and
			// fillPhysicalStatusWithCloudSpecificData so certificates, DNS records and status
			// agree.
			boolean doesInstanceHavePublicIp = (virtualNetwork.isAzureAssignPublicIP() || li.isAzureAssignPublicIP());
			List<String> fqdnList = fqdns.filter(doesInstanceHavePublicIp, true).asList();

			fmInfo.domainNamesForCertificate.addAll(fqdnList);
			fmInfo.domainNamesForCertificate.addAll(li.getAdditionalDomainNamesForCertificate());
			// Read from the environment at each call; any value other than a case-insensitive
			// "true" (including an unset variable) gives false.
			fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
			fmInfo.contactMail = virtualNetwork.getContactMail();
		}
		case CUSTOM_CERTIFICATE -> {
			fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
			fmInfo.azureSSLCertificateSecretName = li.getAzureSSLCertificateSecretName();
			fmInfo.azureSSLCertificateSecretVersion = li.getAzureSSLCertificateSecretVersion();
			fmInfo.azureKeyvaultURL = li.getAzureKeyvaultUrl();
			fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
			fmInfo.azureSSLCertificateName = li.getAzureSSLCertificateName();
			fmInfo.azureSSLCertificateVersion = li.getAzureSSLCertificateVersion();
			fmInfo.azureSSLCertificateContentType = li.getAzureSSLCertificateContentType();
			
			// Identities are looked up under the network's cloud account, the same account that
			// later attaches them to the VM.
			CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			Identities dssIdentities = clientService.getAzureClient(cloudAccount).identities();
			// The identity whose client id is handed to the VM is chosen by priority: the logical
			// instance's own user-assigned identity, then the template's startup identity, then
			// the template's runtime identity; if all are blank no client id is set.
			String managedIdentityForStartup = null;
			if (StringUtils.isNotBlank(li.getAzureUserAssignedManagedServiceIdentity())) {
				managedIdentityForStartup = li.getAzureUserAssignedManagedServiceIdentity();
			} else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupManagedIdentity())) {
				managedIdentityForStartup = li.getInstanceSettingsTemplate().getStartupManagedIdentity();
			} else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getRuntimeManagedIdentity())) {
				managedIdentityForStartup = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
			}
			if (managedIdentityForStartup != null) {
				Identity identity = dssIdentities.getById(managedIdentityForStartup);
				fmInfo.azureUserAssignedManagedServiceClientId = identity.clientId();
			}
		}
		// This strategy is not supported for Azure instances, so generating user data for it
		// always fails.
		case AWS_ACM_PCA -> throw new NotImplementedException();
		default -> {
		}
		}
		
		// Set after the switch so every HTTPS strategy, including those with no certificate data,
		// carries the metadata restriction and runtime identity.
		fmInfo.restrictAzureMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAzureMetadataServerAccess();
		fmInfo.runtimeManagedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
		return fmInfo;
	}

	/**
	 * Checks that a managed identity id resolves under the given account; a null or empty id is
	 * accepted without any call, and both a null lookup result and any lookup exception become an
	 * IllegalArgumentException naming the identity and account label.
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
	 * Pre-flight check run before creating an instance: both template identities, startup and
	 * runtime, must exist under the network's cloud account, while blank ones are skipped.
	 */
	@Override
	public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
		CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
		Identities identities = clientService.getAzureClient(cloudAccount).identities();
		checkIdentity(ist.getStartupManagedIdentity(), identities, vn.getCloudAccountOrVirtualCloudAccount().getLabel());
		checkIdentity(ist.getRuntimeManagedIdentity(), identities, vn.getCloudAccountOrVirtualCloudAccount().getLabel());
	}
	
	/**
	 * Creates an empty data disk for a new instance and records it; the entities are persisted in
	 * the caller's transaction, and committing is left to the caller.
	 */
	@Override
	public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
		String region = li.getVirtualNetwork().getAzureRegion();
		
		String resourceGroupForCreatedResources = AzureUtils.getResourceGroupForCreatedResources(li.getVirtualNetwork());
		logger.infoV("Creating initial physical data volume in %s resource group", resourceGroupForCreatedResources);
		
		CloudAccount cloudAccount = li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		// The disk name comes from getResourceName, so a name set on the logical instance is used
		// as given, otherwise a prefixed, truncated label with a random suffix is generated; the
		// SKU comes from the data volume type string.
		Disk.DefinitionStages.WithCreate withCreate = clientService.getAzureClient(cloudAccount).disks().define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
				.withRegion(region)
				.withExistingResourceGroup(resourceGroupForCreatedResources)
				.withData()
				.withSizeInGB(li.getDataVolumeSizeGB())
				.withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))				
				.withTags(AzureUtils.getTagsWithName("Datadir for " + li.getLabel() + " (DSS managed by FM)", defaultKeysTagService.getCloudApplicableTags(li)));
		
		// The disk is pinned to the instance's availability zone when one is specified, so it can
		// be attached to a VM placed in that same zone.
		if (li.isAzureAvailabilityZoneSpecified()) {
			withCreate = withCreate.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
		}
		
		Disk dataDisk = withCreate.create();
		PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
		// Records which image reference the region resolves to at creation time, looked up from
		// the Azure image settings by the instance's image id.
		pics.setAzureImageId(FMApp.getInstanceImagesSettings(Cloud.AZURE).get(li.getImageId()).getAzureImageReferenceForRegion(region).reference);
		
		// save the metadata
		PhysicalDataVolume pdv = new PhysicalDataVolume();
		// The record id is "pdv-" followed by an 8-character generated key, independent of the
		// Azure disk name.
		pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
		pdv.setLogicalInstance(li);
		pdv.setAzureDiskId(dataDisk.id());
		pdv.setCreationState(pics);
		
		// The creation state is persisted before the volume that refers to it.
		rwt.getThreadEM().persist(pics);
		rwt.getThreadEM().persist(pdv);
		
		return pdv;
	}

	/**
	 * Builds the data disk from a snapshot given by its full Azure id rather than a stored
	 * DataVolumeSnapshot; the snapshot must be readable with the network's cloud account, else a
	 * coded not-found error is raised.
	 */
	@Override
	public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) throws CodedException {
		Snapshots snapshots = clientService.getAzureClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()).snapshots();
		Snapshot externalSnapshot = snapshots.getById(externalSnapshotId);

		if (externalSnapshot == null) {
			throw new CodedException(FMServerCodes.ERR_INSTANCE_SNAPSHOT_NOTFOUND, String.format("Snapshot '%s' was not found. Ensure that the snapshot exists or is in the same subscription as Fleet Manager.", externalSnapshotId));
		}

		// The logical instance's data volume size is overwritten with the snapshot size, and the
		// disk definition sets no explicit size, so the new disk and the stored size both follow
		// the snapshot.
		li.setDataVolumeSizeGB(externalSnapshot.sizeInGB());
		
		String resourceGroupForCreatedResources = AzureUtils.getResourceGroupForCreatedResources(li.getVirtualNetwork());
		logger.infoV("Creating physical data volume in %s resource group from external snapshot %s", resourceGroupForCreatedResources, externalSnapshotId);
		
		Disks disks = clientService.getAzureClient(li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()).disks();
		// When the instance already has a fixed data volume name, a disk of that name in the
		// target resource group is deleted first so the new definition with the same name does not
		// collide; with no fixed name nothing is deleted, because a fresh random name is
		// generated.
		Disk previous = li.getAzureDataVolumeName() != null ? disks.getByResourceGroup(resourceGroupForCreatedResources, li.getAzureDataVolumeName()) : null;
		if (previous != null) {
			disks.deleteById(previous.id());
		}
		
		// The region is the virtual network's region, as in the other volume methods.
		Disk.DefinitionStages.WithCreate withCreate = disks.define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
				.withRegion(li.getVirtualNetwork().getAzureRegion())
				.withExistingResourceGroup(resourceGroupForCreatedResources)
				.withLinuxFromSnapshot(externalSnapshot)
				.withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))
				.withTags(AzureUtils.getTagsWithName("Datadir for " + li.getLabel() + " (DSS managed by FM)",
					defaultKeysTagService.getCloudApplicableTags(li, Optional.empty(), Optional.of(externalSnapshotId))));
		if (li.isAzureAvailabilityZoneSpecified()) {
			withCreate = withCreate.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
		}

		Disk dataDisk = withCreate.create();
		// Unlike createInitialPhysicalDataVolume, no image id is set on this creation state.
		PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
		
		// save the metadata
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
	 * Upper bound on generated resource names; getResourceName subtracts the prefix and suffix
	 * lengths from it to size the label part.
	 */
	private static final int RESOURCE_NAME_MAX_LENGTH = 62;
	
	/**
	 * Returns resourceName unchanged when it is not blank; otherwise builds "dss-" + sanitized
	 * label + "-" + resourceType + "-" + a generated key. Example with type "vm" and an
	 * 8-character key: the suffix is 12 characters, so the label may use 62 - 4 - 12 = 46
	 * characters, and a label "My App_1" becomes "MyApp1".
	 */
	private String getResourceName(String resourceName, LogicalInstance li, String resourceType) {
		final String prefix = "dss-";
		final String suffix = "-" + resourceType + "-" + SecretKeyGenerator.generate(8);
		// Every character other than ASCII letters, digits and hyphens is removed before
		// truncation, so labels with spaces or underscores still give valid Azure names.
		String sanitizedName = com.daltetra.dip.utils.StringUtils.truncate(
				li.getLabel().replaceAll("[^a-zA-Z0-9\\-]", ""),
				RESOURCE_NAME_MAX_LENGTH - prefix.length() - suffix.length()
				);
		// A provided name is neither sanitized nor truncated, so the length limit only applies to
		// generated names.
		return StringUtils.isBlank(resourceName) ? prefix + sanitizedName + suffix: resourceName;
	}
	
	/**
	 * Recreates the data disk from a snapshot stored in the database; the stored Azure snapshot id
	 * is the source and the disk size is taken from the logical instance, which can make the disk
	 * larger than the snapshot.
	 */
	@Override
	public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
		// The snapshot row is read through the service's thread entity manager rather than the
		// passed transaction; a missing row stops the method before any Azure resource is touched.
		DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
		if (dvs == null) {
			throw new IllegalStateException("Snapshot cannot be found: " + snapshotId);
		}
		
		String resourceGroupForCreatedResources = AzureUtils.getResourceGroupForCreatedResources(li.getVirtualNetwork());
		logger.infoV("Creating physical data volume in %s resource group", resourceGroupForCreatedResources);
		CloudAccount cloudAccount = li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		
		Disks disks = clientService.getAzureClient(cloudAccount).disks();
		// Same delete-before-recreate step as the external snapshot path: only a fixed data volume
		// name can collide with an existing disk in the resource group.
		Disk previous = li.getAzureDataVolumeName() != null ?
				disks.getByResourceGroup(resourceGroupForCreatedResources, li.getAzureDataVolumeName()) : null;
		if (previous != null) {
			disks.deleteById(previous.id());
		}
		
		// The snapshot's database id is passed to the tag service as the restore source, whereas
		// the external path passes the Azure snapshot id.
		Disk.DefinitionStages.WithCreate withCreateDisk = disks.define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
				.withRegion(li.getVirtualNetwork().getAzureRegion())
				.withExistingResourceGroup(resourceGroupForCreatedResources)
				.withLinuxFromSnapshot(dvs.getAzureSnapshotId())
				.withSizeInGB(li.getDataVolumeSizeGB())
				.withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))
				.withTags(AzureUtils.getTagsWithName("Datadir for " + li.getLabel() + " (DSS managed by FM)",
						defaultKeysTagService.getCloudApplicableTags(li, Optional.empty(), Optional.of(dvs.getId()))));
		
		if (li.isAzureAvailabilityZoneSpecified()) {
			withCreateDisk = withCreateDisk.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
		}
		
		Disk dataDisk = withCreateDisk.create();

		PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
		
		// save the metadata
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
	 * Takes an Azure snapshot of the instance's current data disk and returns a new
	 * DataVolumeSnapshot describing it; the returned entity is not persisted here, so the caller
	 * must save it.
	 */
	@Override
	public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
		PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		if (pdv == null) {
			throw new IllegalStateException("No PDV for instance: " + li.getId());
		}
		long now = System.currentTimeMillis();

		// Spaces become hyphens and the text is lower-cased before going into the snapshot name;
		// for example an instance id "li1" and description "Before Upgrade" give
		// "fm-snap-li1-before-upgrade-" followed by the file-friendly timestamp.
		String azureValidDescription = description.replaceAll(" ", "-").toLowerCase();
		String snapshotId = String.format("fm-snap-%s-%s-%s", li.getId(), azureValidDescription, DKUDateUtils.isoFormatFileFriendlyLocal(now));
		// A snapshot resource group set on the logical instance overrides the network's default
		// resource group for created resources.
		String resourceGroupForCreatedResources = (StringUtils.isNotBlank(li.getAzureRGForSnapshots()) ?
				li.getAzureRGForSnapshots() :
				AzureUtils.getResourceGroupForCreatedResources(li.getVirtualNetwork())
				);

		// Incremental snapshots are the default; only the property
		// "dku.fm.azure.incrementalSnapshot" set to something other than "true" (case-insensitive)
		// makes them full.
		boolean enableIncrementalSnapshot = Boolean.parseBoolean(DKUApp.getProperty("dku.fm.azure.incrementalSnapshot", "true"));
		logger.info("Create physical data volume " + (enableIncrementalSnapshot ? "incremental" : "full") +" snapshot: " + snapshotId + " in " + resourceGroupForCreatedResources + " resource group");
		Snapshot diskSnapshot;
		try {
			CloudAccount cloudAccount = li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
			
			diskSnapshot = clientService.getAzureClient(cloudAccount).snapshots().define(snapshotId)
			.withRegion(li.getVirtualNetwork().getAzureRegion())
			.withExistingResourceGroup(resourceGroupForCreatedResources)
			.withDataFromDisk(pdv.getAzureDiskId())
			.withIncremental(enableIncrementalSnapshot)
			.withTags(defaultKeysTagService.getSnapshotCloudApplicableTags(li, snapshotType, description, Optional.of("Name")).asMap())
			.create();
		} catch(Throwable e) {
			// Any failure during definition or creation, whatever its cause, is reported as the
			// data disk not being found, with the original error kept as cause.
			throw new VolumeNotFoundException(pdv.getAzureDiskId(), e);
		}
		
		// The snapshot id is "dvs-" plus a 12-character generated key, and the creation date
		// reuses the timestamp embedded in the Azure snapshot name.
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
	 * Deletes the Azure snapshot by its stored id under the owning network's cloud account; the
	 * database row is left to the caller.
	 */
	@Override
	public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
		CloudAccount cloudAccount = logicalInstance.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		
		Snapshots snapshotsClient = clientService.getAzureClient(cloudAccount).snapshots();
		snapshotsClient.deleteById(dataVolumeSnapshot.getAzureSnapshotId());
	}

	/**
	 * Deletes the Azure disk by its stored id; the PhysicalDataVolume row itself is not removed
	 * here.
	 */
	@Override
	public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
		CloudAccount cloudAccount = logicalInstance.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		
		Disks disksClient = clientService.getAzureClient(cloudAccount).disks();
		disksClient.deleteById(physicalDataVolume.getAzureDiskId());
	}
	
	/**
	 * Reads the size live from Azure, so the snapshot must still exist; the account comes from the
	 * snapshot's logical instance's network.
	 */
	@Override
	public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {
		CloudAccount cloudAccount = dvs.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		
		Snapshots snapshotsClient = clientService.getAzureClient(cloudAccount).snapshots();
		Snapshot snapshot = snapshotsClient.getById(dvs.getAzureSnapshotId());
		return snapshot.sizeInGB();
	}

	/**
	 * Creates the VM for a logical instance in order: check the data volume and SSH key, commit a
	 * physical instance row, create the NIC and public IP, resize and tag the data disk, create
	 * the VM, optionally apply customer-key encryption, then store the VM id, DNS names and
	 * snapshot tags; it returns the generated physical instance id.
	 */
	@Override
	public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException, InterruptedException {
		PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
		if (pdv == null) {
			throw new IllegalStateException("No PDV for instance: " + li.getId());
		}
		VirtualNetwork vn = li.getVirtualNetwork();
		
		// The tenant is loaded from the lazy association while the session is still usable; the
		// method does nothing else with it.
		Hibernate.initialize(li.getTenant());
		Tenant tenant = li.getTenant();
		assert (tenant != null);
		
		// Azure VMs here are given SSH key login only, so the template must carry a key before any
		// resource is created.
		String azureSshKey = li.getInstanceSettingsTemplate().getAzureSshKey();
		if (StringUtils.isBlank(azureSshKey)) {
			throw new ApplicativeException("Missing SSH key", "An SSH key must be set in instance template: " + li.getInstanceSettingsTemplate().getLabel());
		}
		
		// First allocate an internal random identifier for the instance.
		String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);
		
		logger.info("Creating the physical instance: " + physicalInstanceId);

		// Record this in the database.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// This transaction is committed before any Azure call, so the row exists and can be
			// found by id when the VM id is saved at the end of this method and when
			// createDnsRecords writes the DNS names.
			PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
			
			PhysicalInstance pi = new PhysicalInstance();
			pi.setId(physicalInstanceId);
			pi.setLogicalInstance(li);
			pi.setCreationState(pics);
			
			rwt.getThreadEM().persist(pics);
			rwt.getThreadEM().persist(pi);
			
			rwt.commit();
		}

		String resourceGroupForCreatedResources = AzureUtils.getResourceGroupForCreatedResources(vn);
		logger.info("Created the physical instance: " + physicalInstanceId + " in " + resourceGroupForCreatedResources + " resource group");
		
		// Logged asynchronously; the event carries the chosen instance type and image id for later
		// tracing.
		eventsLogService.addEventASync_NT(li, null, "pi-creation-started", JF.obj()
				.with("physicalInstanceId", physicalInstanceId)
				.with("cloudInstanceType", li.getCloudInstanceType())
				.with("imageId", li.getImageId())
				);

		// The region is resolved with the FM settings here, while the volume methods call
		// getAzureRegion without arguments.
		String region = vn.getAzureRegion(fmApp.getFMSettings());
		// The NIC, and any public IP, must exist before the VM definition because the VM is
		// attached to it as its primary interface.
		NetworkInterface networkInterface = createNetworkInterfaceAndIPs(li, vn, region, resourceGroupForCreatedResources, physicalInstanceId);
		
		CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
		// The VM name follows the same rule as other resources: the instance's fixed name if set,
		// otherwise a generated "vm" name.
		VirtualMachine.DefinitionStages.WithProximityPlacementGroup group = clientService.getAzureClient(cloudAccount).virtualMachines()
				.define(getResourceName(li.getAzureInstanceName(), li, "vm"))
				.withRegion(region)
				.withExistingResourceGroup(resourceGroupForCreatedResources)
				.withExistingPrimaryNetworkInterface(networkInterface);

		// Root volume size, if not specified, default to 32GB
		int osDiskSize = li.getRootVolumeSizeGB() != null ? li.getRootVolumeSizeGB() : 32;
		// A null root volume size falls back to 32 GB; the value is used for the OS disk in every
		// image branch.
		logger.info("Created OS disk with size= " + osDiskSize);

		CloudAccount diskCloudAccount = li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		Disks tenantDisks = clientService.getAzureClient(diskCloudAccount).disks();
		// The data disk must still exist in Azure; a missing disk ends creation here with advice
		// to reprovision from a snapshot or create a new instance, after the NIC has already been
		// created.
		Disk dataDisk = tenantDisks.getById(pdv.getAzureDiskId());
		if (dataDisk == null) {
			throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'", pdv.getAzureDiskId(), li.getInstanceSettingsTemplate().getId()));
		}
		
		// If the stored data size was changed since the disk was built, the disk is grown or
		// shrunk to match before being attached.
		if (dataDisk.sizeInGB() != li.getDataVolumeSizeGB()) {
			logger.info("Resizing data disk from size= " + dataDisk.sizeInGB() + "GB to size=" + li.getDataVolumeSizeGB() + "GB");
			dataDisk.update()
					.withSizeInGB(li.getDataVolumeSizeGB())
					.apply();
		}
		
		FMSettings settings = fmApp.getFMSettings();
		// The image reference for this region decides how the OS image is supplied: a URN, a
		// resource id, or a VHD that is first cached as a managed image.
		InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion = FMApp.getInstanceImagesSettings(Cloud.AZURE).get(li.getImageId()).getAzureImageReferenceForRegion(region);
		
		VirtualMachine.DefinitionStages.WithCreate withCreate;
		// The three branches differ only in the image source; each adds root user, SSH key, custom
		// data, the existing data disk, the optional zone, the caching rule and the OS disk
		// settings in the same way.
		if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.URN) {
			VirtualMachine.DefinitionStages.WithManagedCreate wmc = group
					.withSpecificLinuxImageVersion(toAzureImageReference(azureImageReferenceForRegion))
					.withRootUsername(vmUserName)
					.withSsh(azureSshKey)
					.withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, li)))
					.withExistingDataDisk(dataDisk);				
			if (li.isAzureAvailabilityZoneSpecified()) {
				wmc = wmc.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
			}
			// Data disks above 4000 GB get default caching turned off; at 4000 GB or less the SDK
			// default caching is kept.
			if (li.getDataVolumeSizeGB()>4000) {
				wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
			}
			// The OS disk uses the same storage account type string as the data volume, so both
			// disks share a performance tier.
			withCreate = wmc					
					.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
					.withOSDiskSizeInGB(osDiskSize);
		} else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.RESOURCE_ID) {
			// A resource id image is passed directly as a generalized Linux custom image.
			VirtualMachine.DefinitionStages.WithManagedCreate wmc = group
					.withGeneralizedLinuxCustomImage(azureImageReferenceForRegion.reference)
					.withRootUsername(vmUserName)
					.withSsh(azureSshKey)
					.withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, li)))
					.withExistingDataDisk(dataDisk);				
			if (li.isAzureAvailabilityZoneSpecified()) {
				wmc = wmc.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
			}
			if (li.getDataVolumeSizeGB()>4000) {
				wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
			}
			withCreate =  wmc					
					.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
					.withOSDiskSizeInGB(osDiskSize);
		} else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.VHD) {			
			// A VHD image is first turned into a managed image through the image cache service,
			// and the returned resource id is then used like a custom image; progress goes to the
			// smart log tail.
			String azureManagedImageResourceId = imageCacheService.cacheAndGetVirtualMachineCustomImage(vn.getCloudAccountOrVirtualCloudAccount(), settings, azureImageReferenceForRegion, region, smartLogTail);
			VirtualMachine.DefinitionStages.WithManagedCreate wmc = group
					.withGeneralizedLinuxCustomImage(azureManagedImageResourceId)
					.withRootUsername(vmUserName)
					.withSsh(azureSshKey)
					.withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, li)))
					.withExistingDataDisk(dataDisk);				
			if (li.isAzureAvailabilityZoneSpecified()) {
				wmc = wmc.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
			}
			if (li.getDataVolumeSizeGB()>4000) {
				wmc = wmc.withDataDiskDefaultCachingType(CachingTypes.NONE);
			}
			withCreate = wmc					
					.withOSDiskStorageAccountType(StorageAccountTypes.fromString(li.getDataVolumeType()))
					.withOSDiskSizeInGB(osDiskSize);
		} else {
			// Any other image type stops creation after the NIC has been created.
			throw new UnsupportedOperationException("VM creation is supported only with URN or with a image resource id");
		}

		// The OS disk name is set on all branches at once, after the image-specific definition is
		// complete.
		withCreate.withOSDiskName(getResourceName(li.getAzureOSVolumeName(), li, "os-disk"));

		// The startup identity wins over the runtime identity so the VM boots with it;
		// configurePhysicalInstanceAfterStartupPhase later swaps in the runtime identity.
		String managedIdentity = null;
		if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupManagedIdentity())) {
			managedIdentity = li.getInstanceSettingsTemplate().getStartupManagedIdentity();
		} else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getRuntimeManagedIdentity())) {
			managedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
		}
		
		try {
			if (StringUtils.isNotBlank(managedIdentity)) {
				CloudAccount identityCloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
				withCreate = withCreate.withExistingUserAssignedManagedServiceIdentity(clientService.getAzureClient(identityCloudAccount).identities()
						.getById(managedIdentity));
			}
			// The logical instance's own user-assigned identity is attached in addition to any
			// template identity, not instead of it.
			if (StringUtils.isNotBlank(li.getAzureUserAssignedManagedServiceIdentity())) {
				CloudAccount identityCloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
				withCreate = withCreate.withExistingUserAssignedManagedServiceIdentity(clientService.getAzureClient(identityCloudAccount).identities()
						.getById(li.getAzureUserAssignedManagedServiceIdentity()));
			}				
		} catch (NullPointerException e) {
			// A null pointer during identity lookup is taken as a missing identity and rethrown as
			// an IOException with the chosen template identity in the message.
			String message = "An error occurred. Most probably, the provided managed identity does not exist. Used managed identity: " + managedIdentity;
			logger.error(message, e);
			throw new IOException(message , e);
		}

		// add tags to the data disk
		try {
			// Tags are written onto the disk's inner model between update() and apply(), so
			// apply() sends them with the update.
			Disk.Update tagsUpdate = dataDisk.update();
			// When the data disk was copied from a snapshot, its source id is passed to the tag
			// service so the tags can record the restore origin.
			Optional<String> restoreFromSnapshotIdOptional = (dataDisk.source().type() == CreationSourceType.COPIED_FROM_SNAPSHOT) ? Optional.of(dataDisk.source().sourceId()) : Optional.empty();
			((DiskInner) dataDisk.innerModel())
					.withTags(AzureUtils.getTagsWithName("Datadir for " + li.getLabel() + " (DSS managed by FM)",
							defaultKeysTagService.getCloudApplicableTags(li, Optional.of(physicalInstanceId), restoreFromSnapshotIdOptional)));
			tagsUpdate.apply();
		} catch (Exception e) {
			// Tagging failures are only logged, so a tagging problem never blocks VM creation.
			logger.warnV(e, "Unable to update tags on data disk '%s' in resource group '%s'. Skipping.", dataDisk.id(), dataDisk.resourceGroupName());
		}
		
		// Now actually create the instance.
		VirtualMachine virtualMachine = withCreate
				.withSize(VirtualMachineSizeTypes.fromString(li.getCloudInstanceType()))
				.withTags(AzureUtils.getTagsWithName(li.getLabel() + " (DSS managed by FM)", defaultKeysTagService.getCloudApplicableTags(li, physicalInstanceId)))
				.create();
		
		// Customer-key encryption is applied after creation only when encryption is requested and
		// a disk encryption set id is given; the VM is deallocated first so the attached disks can
		// be changed, and started again at the end.
		if (li.getEncryptDataVolume() && StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
			// stop VM to attach data disk encryption set
			virtualMachine.deallocate();
			// The same inner-model pattern as the tag update: set encryption on the inner model,
			// then apply the update obtained before.
			Disk.Update update = dataDisk.update();
			Encryption encryption = new Encryption()
					.withDiskEncryptionSetId(li.getDataVolumeEncryptionKey())
					.withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
			((DiskInner) dataDisk.innerModel()).withEncryption(encryption);
			update.apply();
			// The root disk reuses the data volume's encryption set; it is fetched by the VM's OS
			// disk id because it was created with the VM.
			if (li.getEncryptRootVolume()) {
				CloudAccount rootDiskCloudAccount = li.getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
				Disk rootDisk = clientService.getAzureClient(rootDiskCloudAccount).disks().getById(virtualMachine.osDiskId());
				Disk.Update update1 = rootDisk.update();
				Encryption encryption1 = new Encryption()
						.withDiskEncryptionSetId(li.getDataVolumeEncryptionKey())
						.withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
				((DiskInner) rootDisk.innerModel()).withEncryption(encryption1);
				update1.apply();
			}
			// Started only on the encryption path, where it was deallocated.
			virtualMachine.start();
		}

		// The full Azure resource id of the VM is what is stored and later used by getById in
		// start, stop, reboot, terminate and status calls.
		String azureVMInstanceId = virtualMachine.id();
				
		eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started", JF.obj()
				.with("physicalInstanceId", physicalInstanceId)
				.with("azureVMInstanceId", azureVMInstanceId)
				);
		
		eventsLogService.addEventASync_NT(li, null, "pi-volume-attached", JF.obj()
				.with("physicalInstanceId", physicalInstanceId)
				.with("azureVMInstanceId", azureVMInstanceId)
				);

		// update the instance metadata with the generated VM id.
		logger.info("Updating physical instance: " + physicalInstanceId + " with VM instance id: " + azureVMInstanceId);
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// The row committed at the start of this method is reloaded and given the VM id in a
			// second transaction.
			PhysicalInstance pi = dbService.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);
			pi.setAzureVMInstanceId(azureVMInstanceId);
			
			rwt.getThreadEM().persist(pi);
			rwt.commit();
		}
		
		// Create DNS records
		createDnsRecords(li, physicalInstanceId, virtualMachine);
	
		// update tags on associated snapshots
		try {
			// Each snapshot linked to this logical instance is re-tagged so its tags point at the
			// new instance; the whole block is best effort and only logs failures.
			List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
			if (snapshots == null || snapshots.isEmpty()) {
				logger.debugV("The instance '%s' has no linked snapshots, or none was found", li.getLabel());
			} else {
				// Snapshots are reached through the network's cloud account, the same account used
				// for the data disk.
				Snapshots snapshotClient = clientService.getAzureClient(diskCloudAccount).snapshots();
				for (DataVolumeSnapshot dvs : snapshots) {
					String snapshotId = dvs.getAzureSnapshotId();
					if (!StringUtils.isBlank(snapshotId)) {
						try {
							Snapshot snapshot = snapshotClient.getById(snapshotId);
							// update tags to reflect the links between snapshot and instances
							CloudTagList newTags = defaultKeysTagService.getSnapshotCloudApplicableTags(li, dvs.getSnapshotType(), dvs.getDescription(), Optional.of("Name"));
							Snapshot.Update update = snapshot.update().withTags(newTags.asMap());
							update.apply();
						} catch (Exception e) {
							// A failure on one snapshot is logged and the loop goes on to the
							// next.
							logger.warnV(e, "Unable to update tags on snapshot '%s' for instance '%s'. Skipping.", snapshotId, li.getLabel());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warnV(e, "Unable to update tags on snapshots for instance '%s'. Skipping.", li.getLabel());
		}
		
		// The caller gets the internal physical instance id, not the Azure VM id.
		return physicalInstanceId;
	}
	
	/**
	 * Adds a DNS record for the instance label in each resolved zone and stores the resulting
	 * public and private names on the physical instance row.
	 */
	private void createDnsRecords(LogicalInstance li, String physicalInstanceId, VirtualMachine virtualMachine) {
		// DNS records use the sanitized-keys tag service, unlike the other resources created here.
		Map<String, String> tags = AzureUtils.getTagsWithName("DNS record for " + li.getLabel() + " (DSS managed by FM)", sanitizedKeysTagService.getCloudApplicableTags(li));

		VirtualNetwork virtualNetwork = li.getVirtualNetwork();
		// Same public-IP rule as in generateFMInfo, so zones are picked consistently with the
		// certificate domain names.
		boolean hasPublicIp = (virtualNetwork.isAzureAssignPublicIP() || li.isAzureAssignPublicIP());

		CloudAccount cloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
		// Public zones receive the VM's primary public IP address and every other zone the primary
		// NIC's private IP; the mapped DnsZones then carries the names returned by addDNSRecord.
		DnsZoneResolverService.DnsZones<String> fqdns = azureDnsZoneResolverService
				.getDnsZones(virtualNetwork)
				.filter(hasPublicIp, true)
				.map(dnsZoneReference ->
						azureDNSservice.addDNSRecord(
								cloudAccount,
								dnsZoneReference,
								li.getLabel(),
								dnsZoneReference.zoneType() == DNSService.ZoneType.PUBLIC ? virtualMachine.getPrimaryPublicIPAddress().ipAddress() : virtualMachine.getPrimaryNetworkInterface().primaryPrivateIP(),
								tags));
		// A missing zone type is stored as an empty string rather than null, which tells
		// fillPhysicalStatusWithCloudSpecificData to leave that DNS name unset instead of
		// computing one.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction(true)) {
			PhysicalInstance physicalInstance = rwt.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);
			physicalInstance.setPublicDnsName(fqdns.publicZoneId().orElse(""));
			physicalInstance.setPrivateDnsName(fqdns.privateZoneId().orElse(""));
			rwt.commit();
		}
	}
	
	/**
	 * Creates the primary NIC in the network's subnet with a static or dynamic private IP and,
	 * when requested, attaches an existing or a new public IP.
	 */
	private NetworkInterface createNetworkInterfaceAndIPs(LogicalInstance li, VirtualNetwork vn,
			String region, String resourceGroupForCreatedResources, String physicalInstanceId) {
		
		CloudAccount cloudAccount = vn.getCloudAccountOrVirtualCloudAccount();
		
		// The Azure network is looked up by the virtual network's stored id, and the subnet is
		// given by name.
		NetworkInterface.DefinitionStages.WithPrimaryPrivateIP withPrimaryPrivateIP = clientService.getAzureClient(cloudAccount).networkInterfaces()
				.define(getResourceName(li.getAzureNicName(), li, "nic"))
				.withRegion(region)
				.withExistingResourceGroup(resourceGroupForCreatedResources)
				.withExistingPrimaryNetwork((Network) clientService.getAzureClient(cloudAccount).networks().getById(vn.getAzureVnId()))
				.withSubnet(vn.getAzureSubnet());

		// A non-blank private IP on the logical instance makes the address static; otherwise Azure
		// assigns one dynamically.
		NetworkInterface.DefinitionStages.WithCreate withCreateNic = StringUtils.isNotBlank(li.getAzurePrivateIP()) ?
				withPrimaryPrivateIP.withPrimaryPrivateIPAddressStatic(li.getAzurePrivateIP()) :
					withPrimaryPrivateIP.withPrimaryPrivateIPAddressDynamic();

		logger.info("Assign existing Public IP: " + li.isAzureAssignPublicIP());
		// The instance-level flag means reuse an existing public IP by its stored id; that IP is
		// not created here, and terminatePhysicalInstance does not delete it.
		if (li.isAzureAssignPublicIP()) {
			PublicIpAddress publicIPAddress = clientService.getAzureClient(cloudAccount).publicIpAddresses().getById(li.getAzurePublicIPId());
			withCreateNic = withCreateNic.withExistingPrimaryPublicIPAddress(publicIPAddress);
		} else if (li.getVirtualNetwork().isAzureAssignPublicIP()) {
			final String publicIPName = getResourceName(li.getAzurePublicIPName(), li, "publicIP");
			PublicIpAddress.DefinitionStages.WithCreate publicIP = clientService.getAzureClient(cloudAccount).publicIpAddresses()
					.define(publicIPName)
					.withRegion(region)
					.withExistingResourceGroup(resourceGroupForCreatedResources)
					.withSku(PublicIPSkuType.STANDARD)
					.withStaticIP()
					.withLeafDomainLabel(publicIPName)
					.withTags(AzureUtils.getTagsWithName(String.format("Public IP address for %s", li.getLabel()), defaultKeysTagService.getCloudApplicableTags(li, physicalInstanceId)));
			
			// The new public IP is zoned like the VM and data disk so they can be used together.
			if (li.isAzureAvailabilityZoneSpecified()) {
				publicIP = publicIP.withAvailabilityZone(getAvailabilityZoneIdFromName(li.getAzureAvailabilityZone()));
			}
			
			// Checked in order, so when both flags are set the instance's existing IP is used and
			// no new one is created.
			withCreateNic = withCreateNic.withNewPrimaryPublicIPAddress(publicIP);
		}
		
		// The NIC and any new public IP are created together by this single create call.
		return withCreateNic
				.withTags(AzureUtils.getTagsWithName(String.format("Network interface for %s", li.getLabel()), defaultKeysTagService.getCloudApplicableTags(li, physicalInstanceId)))
				.create();
	}
	
	/**
	 * Converts a zone name such as "1" to the SDK type; a null result is reported as an
	 * unrecognized zone rather than passed on.
	 */
	private AvailabilityZoneId getAvailabilityZoneIdFromName(String availabilityZoneName) {
		AvailabilityZoneId availabilityZoneId = AvailabilityZoneId.fromString(availabilityZoneName);
		if (availabilityZoneId == null) {
			throw new IllegalArgumentException("The specified availability zone is not recognized: " + availabilityZoneName);
		}
		return availabilityZoneId;
	}
	
	/**
	 * Growing the data volume in place is not done on Azure; false is returned without any cloud
	 * call.
	 */
	@Override
	public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
		return false;
	}

	/**
	 * Deletes the VM, its DNS records, its primary NIC, its OS disk and, when created by this
	 * service, its public IP; the data disk is left for deletePhysicalDataVolume.
	 */
	@Override
	public void terminatePhysicalInstance(PhysicalInstance pi) {
		try {
			VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();
			CloudAccount vmCloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			VirtualMachine virtualMachine = clientService.getAzureClient(vmCloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());
			// The NIC, OS disk and public IP ids are read before deletion because they can no
			// longer be taken from the VM after it is gone.
			String primaryNetworkInterfaceId = virtualMachine.primaryNetworkInterfaceId();
			String osDiskId = virtualMachine.osDiskId();
			String primaryPublicIPAddressId = virtualMachine.getPrimaryPublicIPAddressId();
	
			logger.infoV("Requesting termination of instance li=%s pi=%s azurevm=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
			CloudAccount dnsCloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			// The VM must be deleted before its NIC and OS disk, which Azure keeps while they are
			// attached.
			clientService.getAzureClient(dnsCloudAccount).virtualMachines().deleteById(pi.getAzureVMInstanceId());
			
			// also remove DNS records
			azureDnsZoneResolverService
					.getDnsZones(virtualNetwork)
					.asList()
					.forEach(dnsZoneReference ->
							azureDNSservice.removeDNSRecord(virtualNetwork.getCloudAccountOrVirtualCloudAccount(),
									dnsZoneReference,
									DnsUtils.relativeSafeDnsName(pi.getLogicalInstance().getLabel())));
			// DNS removal uses the DNS-safe relative form of the label for every resolved zone,
			// with no public-IP filtering.
			logger.infoV("Termination of instance li=%s pi=%s azurevm=%s completed", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
	
			logger.infoV("Requesting removal of vm instance primary network interface li=%s pi=%s interface=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryNetworkInterfaceId);
			CloudAccount nicCloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			// The NIC is removed only after the VM deletion call has returned.
			clientService.getAzureClient(nicCloudAccount).networkInterfaces().deleteById(primaryNetworkInterfaceId);
			
			logger.infoV("Requesting removal of vm instance disk li=%s pi=%s instance disk=%s", pi.getId(), pi.getLogicalInstance().getId(), osDiskId);
			CloudAccount diskCloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
			clientService.getAzureClient(diskCloudAccount).disks().deleteById(osDiskId);
			
			// A public IP is deleted only when the VM has one and it was not an existing IP
			// supplied on the logical instance.
			if (StringUtils.isNotEmpty(primaryPublicIPAddressId) && !pi.getLogicalInstance().isAzureAssignPublicIP()) {
				logger.infoV("Requesting removal of vm primary public IP Address li=%s pi=%s address=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryPublicIPAddressId);
				CloudAccount publicIpCloudAccount = virtualNetwork.getCloudAccountOrVirtualCloudAccount();
				clientService.getAzureClient(publicIpCloudAccount).publicIpAddresses().deleteById(primaryPublicIPAddressId);
			}
		} catch (ApiErrorException e) {
			// The Azure error code "ScopeLocked" comes from a resource lock and is turned into a
			// termination protection error; all other API errors are rethrown unchanged.
			if ("ScopeLocked".equals(e.getValue().getCode())) {
				throw new TerminationProtectionException(e);
			}
			throw e;
		}
	}
	
	/**
	 * Starts the VM found by the stored id; the call returns after the start completes.
	 */
	@Override
	public void startPhysicalInstance(PhysicalInstance pi) {
		CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());

		logger.infoV("Requesting start of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
		virtualMachine.start();
		logger.infoV("Instance started li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
	}

	/**
	 * Stopping uses deallocate, which releases the VM's compute allocation rather than only
	 * powering it off.
	 */
	@Override
	public void stopPhysicalInstance(PhysicalInstance pi) {
		CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());

		logger.infoV("Requesting deallocate of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
		virtualMachine.deallocate();
		logger.infoV("Instance deallocate done li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
	}

	/**
	 * Restarts the VM in place without deallocating it.
	 */
	@Override
	public void rebootPhysicalInstance(PhysicalInstance pi) {
		CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());

		logger.infoV("Requesting restart of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
		virtualMachine.restart();
		logger.infoV("Instance restarted li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
	}

	/**
	 * Before startup, a VM whose template has a startup identity gets it attached and the runtime
	 * identity detached; with no startup identity configured nothing is changed.
	 */
	@Override
	public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance pi) {
		logger.info("Instance is starting up, switching the managed identity if needed");
		String runtimeManagedIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeManagedIdentity();

		CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());
		// The identity ids currently on the VM are read once and compared case-insensitively
		// through find.
		Set<String> userAssignedManagedServiceIdentityIds = virtualMachine.userAssignedManagedServiceIdentityIds();
		VirtualMachine.Update update = virtualMachine.update();
		// connect startup managed identity according to instance settings
		String startupIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupManagedIdentity();
		// One update is built and applied once at the end, so detaching and attaching happen in a
		// single request.
		if (StringUtils.isNotBlank(startupIdentity)) {
			logger.info("A startup identity is specified for this instance.");
			boolean updateNeeded = false;
			// disassociate runtime one if exists
			if (StringUtils.isNotBlank(runtimeManagedIdentity)) {
				// The runtime identity is detached only when it is actually attached to the VM.
				String runtimeIdentityFound = StringUtils.isNotBlank(runtimeManagedIdentity) ? find(userAssignedManagedServiceIdentityIds, runtimeManagedIdentity) : null;
				if (runtimeIdentityFound != null) {
					logger.info("Instance has a runtime identity " + runtimeManagedIdentity + ", disassociating runtime one first");
					update = update.withoutUserAssignedManagedServiceIdentity(runtimeManagedIdentity);
					updateNeeded = true;
				}
			}
			// associate startup one if needed
			String startupIdentityFound = StringUtils.isNotBlank(startupIdentity) ? find(userAssignedManagedServiceIdentityIds, startupIdentity) : null;
			// Attaching is skipped when the startup identity is already attached, even with
			// different casing.
			if (startupIdentityFound == null) {
				logger.info("Instance doesn't have the startup identity " + startupIdentity + " associated yet, need to associate it to the VM");
				CloudAccount startupIdentityCloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
				update = update.withExistingUserAssignedManagedServiceIdentity(clientService.getAzureClient(startupIdentityCloudAccount).identities()
								.getById(startupIdentity));
				updateNeeded = true;
			}
			// apply update if anything to change
			if (updateNeeded) {
				// No request is sent when the VM already has the startup identity and not the
				// runtime one.
				update.apply();
			}
		}
	}
	
	/**
	 * After startup, the startup identity is detached when there is no runtime identity or when
	 * both are set and the startup one is attached, and the runtime identity is attached whenever
	 * it is set. Example: startup S attached, runtime R set gives remove S, add R in one update.
	 */
	@Override
	public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
		logger.info("Instance has finished startup, switching the managed identity if needed");
		String runtimeManagedIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeManagedIdentity();
		
		CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
		VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(pi.getAzureVMInstanceId());
		Set<String> userAssignedManagedServiceIdentityIds = virtualMachine.userAssignedManagedServiceIdentityIds();
		VirtualMachine.Update update = virtualMachine.update();
		boolean needUpdate = false;
		// When the VM has no user-assigned identities there is nothing to detach, but a runtime
		// identity is still attached below.
		if (!userAssignedManagedServiceIdentityIds.isEmpty()) {
			// disassociate startup one if needed
			boolean disassociate = false;
			// A blank runtime identity means the VM should keep no startup identity after startup.
			if (StringUtils.isBlank(runtimeManagedIdentity)) {
				logger.info("Instance has no runtime user managed identity profile, disassociating");
				disassociate = true;
			}
			String startupIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupManagedIdentity();
			String startupIdentityFound = StringUtils.isNotBlank(startupIdentity) ? find(userAssignedManagedServiceIdentityIds, startupIdentity) : null;
			// When both identities are set and the startup one is attached, it is detached so only
			// the runtime identity stays.
			if (StringUtils.isNotBlank(runtimeManagedIdentity)
					&& startupIdentityFound != null) {
				logger.info("Instance has different runtime user managed identity " + runtimeManagedIdentity + ", disassociating startup one");
				disassociate = true;
			}
			// The id removed is the casing found on the VM, so the removal matches Azure's stored
			// id.
			if (disassociate && StringUtils.isNotBlank(startupIdentityFound)) {
				update = update.withoutUserAssignedManagedServiceIdentity(startupIdentityFound);
				needUpdate = true;
			}
		}
		// connect new runtime one according to instance settings
		if (StringUtils.isNotBlank(runtimeManagedIdentity)) {
			// The runtime identity is attached even if it is already present, so any non-blank
			// runtime identity always leads to an update.
			CloudAccount runtimeIdentityCloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
			update.withExistingUserAssignedManagedServiceIdentity(clientService.getAzureClient(runtimeIdentityCloudAccount).identities()
					.getById(runtimeManagedIdentity));
			needUpdate = true;
		}
		// apply update if anything to change
		if (needUpdate) {
			// With no runtime identity and nothing to detach, no request is sent.
			update.apply();
		}
	}
	
	/**
	 * Groups the instances by cloud account so each group is queried with one client, then merges
	 * the per-account results.
	 */
	@Override
	public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
		return piList.stream()
				.collect(Collectors.groupingBy(physicalInstance -> physicalInstance.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount()))
				.entrySet()
				.stream()
				.flatMap(e -> getPhysicalInstancesCloudState(e.getKey(), e.getValue()).stream())
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns one state per physical instance, in input order; an instance with no VM id or whose
	 * lookup fails keeps the defaults set by PhysicalInstanceCloudState.
	 */
	public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(CloudAccount cloudAccount, Collection<PhysicalInstance> piList) {
		VirtualMachines virtualMachines = clientService.getAzureClient(cloudAccount).virtualMachines();
		
		List<PhysicalInstanceCloudState> states = new ArrayList<>(piList.size());

		for (PhysicalInstance pi : piList) {
			PhysicalInstanceCloudState state = new PhysicalInstanceCloudState(pi);
			// Instances whose VM was never created are added without any Azure call.
			if (pi.getAzureVMInstanceId() != null) {
				try {
					VirtualMachine instance = virtualMachines.getById(pi.getAzureVMInstanceId());
					state.cloudMachineExists = true;

					// Running and starting both count as up; deallocated, stopped and other states
					// leave the machine marked as existing but not up.
					if (instance.powerState() == PowerState.RUNNING
							|| instance.powerState() == PowerState.STARTING) {
						state.cloudMachineIsUp = true;
					}
				} catch(Throwable e) {
					// Any failure, including a deleted VM, is logged and leaves the exists flag
					// unset, so one missing VM does not fail the whole list.
					logger.warn("Failed to describe physical instance " + pi.getId() + ", it is probably not available", e);
				}
			}
			states.add(state);
		}
		
		return states;
	}

	/**
	 * Fills the public status with VM names, resource groups, zones, power state and network
	 * addresses, then derives DNS names and URLs; failures while reading the VM are recorded on
	 * the status instead of thrown.
	 */
	@Override
	public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
		String azureVMInstanceId = pi.getAzureVMInstanceId();
		// Without a VM id, none of the status fields, including DNS names and URLs, are filled.
		if (azureVMInstanceId == null) {
			return;	// nothing to do
		}
		
		try {
			CloudAccount cloudAccount = pi.getLogicalInstance().getVirtualNetwork().getCloudAccountOrVirtualCloudAccount();
			VirtualMachine virtualMachine = clientService.getAzureClient(cloudAccount).virtualMachines().getById(azureVMInstanceId);

			status.azureInstanceName = virtualMachine.name();
			status.azureResouceGroup = virtualMachine.resourceGroupName();
			status.azureOSVolumeName = virtualMachine.storageProfile().osDisk().name();

			// The data disk is read as the entry keyed 0 of the VM's data disk map; a VM without
			// it fails here and is reported through the catch below.
			VirtualMachineDataDisk dataDisk = virtualMachine.dataDisks().get(0);
			status.azureDataVolumeName = dataDisk.name();
			status.azureDataVolumeResourceGroup = ResourceId.fromString(dataDisk.id()).resourceGroupName();

			status.externalURL = pi.getLogicalInstance().getExternalURL();

			Set<AvailabilityZoneId> availabilityZoneIds = virtualMachine.availabilityZones();
			// Zone ids are joined with commas; a VM with no zones gives an empty string.
			status.azureAvailabilityZone = StringUtils.join(availabilityZoneIds, ",");
			
			// A null power state is mapped to the marker "GONE" so the switch can treat it as a
			// missing machine.
			String state = (virtualMachine.powerState() == null) ? "GONE" : virtualMachine.powerState().toString();

			// The switch matches the power state's text form; transitional states set
			// cloudInTransition, and unknown states leave the status flags as they were.
			switch (state) {
				case "PowerState/deallocated", "PowerState/deallocating" -> {
					status.cloudMachineExists = true;
					status.cloudMachineIsUp = false;
					status.cloudInTransition = virtualMachine.powerState() == PowerState.DEALLOCATING;
				}

				case "PowerState/running", "PowerState/starting" -> {
					status.cloudMachineExists = true;
					status.cloudMachineIsUp = true;
					status.cloudInTransition = virtualMachine.powerState() == PowerState.STARTING;
				}
				// A stopped VM counts as existing but also adds a fatal not-deployed message,
				// unlike a deallocated one.
				case "PowerState/stopped", "PowerState/stopping" -> {
					status.cloudMachineExists = true;
					status.cloudMachineIsUp = false;
					status.cloudInTransition = virtualMachine.powerState() == PowerState.STOPPING;
					status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Azure VM is not RUNNING: it is '%s'", virtualMachine.powerState().toString());
				}
				// Marks the machine as absent with no transition.
				case "GONE" -> {
					status.cloudMachineExists = false;
					status.cloudMachineIsUp = false;
					status.cloudInTransition = false;
				}
				default -> {
				}
			}
			
			// networking info
			
			NetworkInterface networkInterface = virtualMachine.getPrimaryNetworkInterface();
			// Network details come from the VM's primary NIC and its primary IP configuration.
			status.azureNicName = networkInterface.name();

			NicIpConfiguration primaryIPConfiguration = networkInterface.primaryIPConfiguration();
			status.privateIP = primaryIPConfiguration.privateIpAddress();
			// The public IP fields stay unset when the primary configuration has no public IP.
			PublicIpAddress publicIPAddress = primaryIPConfiguration.getPublicIpAddress();
			if (publicIPAddress != null) {
				status.publicIP = publicIPAddress.ipAddress();
				status.azurePublicIPName = publicIPAddress.name();
			}
		} catch(Exception e) {
			// Three known failure shapes are logged at different levels: a missing resource group,
			// an Azure "ResourceNotFound" error, and anything else; all three then mark the
			// machine absent with a fatal message.
			if (e.getMessage() != null && e.getMessage().contains("Parameter resourceGroupName is required and cannot be null")) {
				logger.warn("Failed to describe instance, it's probably not available as resource group not set yet");
			} else if (e instanceof ApiErrorException apiErrorException && apiErrorException.getValue().getCode().equals("ResourceNotFound")) {
				logger.info("Resource not available yet. Message: " + apiErrorException.getValue().getMessage());
			} else {
				logger.warn("Failed to describe instance, it's probably not available", e);
			}
			// Reached for any exception, so the status reports a missing machine even when the VM
			// may exist but could not be read.
			status.cloudMachineExists = false;
			status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the Azure VM: %s", ExceptionUtils.getMessageWithCauses(e));
		}

		LogicalInstance li = pi.getLogicalInstance();
		VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();
		
		// DNS names stored on the physical instance take precedence, otherwise they are computed
		final String publicDnsName = pi.getPublicDnsName();
		// A stored name, including a blank one, means createDnsRecords has run; a blank stored
		// name leaves publicDNS unset rather than falling back to a computed one.
		if (publicDnsName != null) {
			if(StringUtils.isNotBlank(publicDnsName)) {
				status.publicDNS = publicDnsName;
			}
		} else {
			// With no stored name, a public FQDN is computed only when the network or instance
			// asks for a public IP, the same rule used when the records are created.
			if (virtualNetwork.isAzureAssignPublicIP() || li.isAzureAssignPublicIP()) {
				fqdnService.getPublicFqdn(virtualNetwork, li.getLabel())
						.ifPresent(publicFqdn -> status.publicDNS = publicFqdn);
			}
		}
		
		final String privateDnsName = pi.getPrivateDnsName();
		// The private name follows the same stored-first rule, but its computed fallback has no
		// public-IP condition.
		if (privateDnsName != null) {
			if(StringUtils.isNotBlank(privateDnsName)) {
				status.privateDNS = privateDnsName;
			}
		} else {
			// The fallback uses FQDNService on the label, matching the names used for certificate
			// domains.
			fqdnService.getPrivateFqdn(virtualNetwork, li.getLabel())
					.ifPresent(privateFqdn -> status.privateDNS = privateFqdn);
		}
		
		// The private URL needs a private IP; without one it is null even when a private DNS name
		// is known.
		status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
		// A configured external URL replaces the computed public URL.
		if (StringUtils.isBlank(status.externalURL)) {
			status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
		} else {
			status.publicURL = status.externalURL;
		}		
	}
	
	private static @Nullable String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
		if (StringUtils.isBlank(ip)) {
			return null;
		}
		
		// Every strategy other than NONE, including custom certificates, gives an https URL.
		final String prefix = (virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) ? "http://" : "https://";
		// prefer the DNS name when known, fall back to the IP
		if (dnsName != null) {
			// A trailing dot of a fully qualified DNS name is stripped so the URL ends at the host
			// name.
			return StringUtils.removeEnd(prefix + dnsName, ".");
		} else {
			return prefix + ip;
		}
	}
	
	/**
	 * Returns the VM's stored spelling of an identity id: an exact match returns the argument,
	 * otherwise the first case-insensitive match, otherwise null. Example: set {"/A/b"} and "/a/B"
	 * returns "/A/b".
	 */
	private static String find(Set<String> userAssignedManagedServiceIdentityIds, String startupManagedIdentity) {
		if (!userAssignedManagedServiceIdentityIds.contains(startupManagedIdentity)) {
			for (String identityId : userAssignedManagedServiceIdentityIds) {
				if (identityId.equalsIgnoreCase(startupManagedIdentity)) {
					return identityId;
				}
			}
		} else {
			return startupManagedIdentity;
		}
		return null;
	}
	
	/**
	 * Root login name given to every VM created from a URN, custom or VHD image.
	 */
	private static final String vmUserName = "centos";
	
	/**
	 * Splits a URN image reference into publisher, offer, SKU and version; only URN-type
	 * references are accepted.
	 */
	private static ImageReference toAzureImageReference(InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion) {
		if (azureImageReferenceForRegion.type != InstanceImagesSettings.AzureImageType.URN) {
			throw new IllegalArgumentException("Trying to convert a non URN instance image reference");
		}
		// The third field must be digits and dots and becomes the SKU; for example "p:o:8.5:1.0.0"
		// gives publisher "p", offer "o", SKU "8.5" and version "1.0.0". A reference that does not
		// fit the pattern raises an error.
		Matcher matcher = Pattern.compile("(.+):(.+):([\\d.]+):(.+)").matcher(azureImageReferenceForRegion.reference);
		if (matcher.find()) {
			return new ImageReference()
					.withPublisher(matcher.group(1))
					.withOffer(matcher.group(2))
					.withSku(matcher.group(3))
					.withVersion(matcher.group(4))
					;
		}
		throw new IllegalArgumentException("Cannot decode URN:" + azureImageReferenceForRegion.reference);
	}
	
	/**
	 * Shared logger for every method here, named under the Azure instances category.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.instances");
}
