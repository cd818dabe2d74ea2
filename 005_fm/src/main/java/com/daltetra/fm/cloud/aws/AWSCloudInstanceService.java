/*
 * Runs the EC2 side of instance management for logical instances. It creates, snapshots, deletes
 * and grows the EBS data volume behind an instance, and launches the VM with generated user data.
 * It then attaches that volume, binds an Elastic IP and DNS, swaps IAM instance profiles around
 * the startup phase, and reports cloud state. Each public method builds its own Ec2Client from the
 * credentials of the instance's virtual network, decrypted through the crypto service.
 * createPhysicalInstance needs a data volume already recorded for the instance, so one of the
 * volume-creation methods must run and be committed first. Growth retries are throttled by a state
 * and timestamp kept on the volume, and the status method reads these back to warn users.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AssociateAddressRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AssociateIamInstanceProfileRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.AttachVolumeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSnapshotRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateSnapshotResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVolumeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.CreateVolumeResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DeleteVolumeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeIamInstanceProfileAssociationsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeIamInstanceProfileAssociationsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeKeyPairsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeSnapshotsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DisassociateIamInstanceProfileRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Ec2Exception;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Filter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.GetEbsDefaultKmsKeyIdRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.HttpTokensState;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.IamInstanceProfileAssociation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.IamInstanceProfileSpecification;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Instance;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.InstanceMetadataOptionsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.InstanceNetworkInterfaceSpecification;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.InstanceStateName;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ModifyVolumeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.RebootInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Reservation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Snapshot;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Volume;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.DNSservice;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * EC2 implementation of the cloud instance contract; it holds no per-call state beyond the
 * injected collaborators and the static logger.
 */
public class AWSCloudInstanceService implements CloudInstanceServiceInterface {
	
	/**
	 * Collaborators are injected by Spring into fields, so the class only works as a
	 * Spring-managed bean; an instance built with new would have null references here.
	 */
	@Autowired private AWSClientService awsClientService;
	@Autowired private DatabaseAccessService dbService;
	@Autowired private InstancesCRUDService instancesService;
	@Autowired private InstancesEventLogService eventsLogService;
	@Autowired private AWSDNSService awsdnsService;
	@Autowired private CloudCryptoService cryptoService;
	
    
	/**
	 * Wait before retrying growth after EC2 reported IncorrectModificationState: 60000 ms is one
	 * minute; also used to time the status warning.
	 */
	public static final long AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS = 60000;
	/**
	 * Wait before retrying growth after VolumeModificationRateExceeded: 21600000 ms is 6 hours (6
	 * × 3600000); also used for the countdown shown in status.
	 */
	public static final long AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS = 21600000;
	
	/**
	 * Adds AWS-specific fields to the common user-data payload; generateFMInfo fills it and
	 * CloudInstanceServiceUtils.generateUserData turns it into the string passed to RunInstances.
	 */
	static class AWSInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
		/**
		 * Only set for the CUSTOM_CERTIFICATE strategy; stays null otherwise.
		 */
		String sslCertificateAwsSecretName; 
		InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAwsAPIAccessMode;
		InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode;
		/**
		 * This field and the secret-name field below are filled only for KEYPAIR access with
		 * AWS_SECRETS_MANAGER storage; in every other combination they stay null.
		 */
		String daltetraAwsAccessKeyId;
		String daltetraAwsSecretKeyAwsSecretName;
		boolean restrictAwsMetadataServerAccess;
	}
	
	/**
	 * Fills the common fields first, then adds certificate data chosen by the network's HTTPS
	 * strategy, then AWS API access data from the settings template, in that order.
	 */
	private AWSInstanceUserDataFMInfo generateFMInfo(FMSettings settings, LogicalInstance li) {
		AWSInstanceUserDataFMInfo fmInfo = new AWSInstanceUserDataFMInfo();
		
		
		CloudInstanceServiceUtils.fillFMInfo(cryptoService, fmInfo, settings, li);
		
		// SELF_SIGNED and LETSENCRYPT share one branch and collect domain names.
		// CUSTOM_CERTIFICATE copies the certificate material, AWS_ACM_PCA throws, and any other
		// strategy adds no certificate data.
		switch (li.getVirtualNetwork().getHttpsStrategy()) {
			case SELF_SIGNED:
			case LETSENCRYPT:
				// getFQDNs returns a map; only its values, the names themselves, go into the
				// certificate list that fillFMInfo started.
				fmInfo.domainNamesForCertificate.addAll(awsdnsService.getFQDNs(li.getVirtualNetwork(), li.getLabel()).values());
				if (StringUtils.isNotBlank(li.getAdditionalDomainNamesForCertificate())) {
					// Extra certificate names are stored on the instance as a JSON array of
					// strings; a malformed value makes the parse throw and aborts the whole
					// user-data build.
					JSON.StringList additionalDomainNames = JSON.parse(li.getAdditionalDomainNamesForCertificate(), JSON.StringList.class);
					fmInfo.domainNamesForCertificate.addAll(additionalDomainNames);					
				}
				// Boolean.parseBoolean gives false for an unset variable or any value other than
				// "true" in any case, so staging is opt-in only.
				fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
				fmInfo.contactMail = li.getVirtualNetwork().getContactMail();
				break;
			case CUSTOM_CERTIFICATE:
				fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
				fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
				fmInfo.sslCertificateAwsSecretName = li.getSslCertificateAwsSecretName();
				break;
			case AWS_ACM_PCA:
				throw new NotImplementedException("AWS ACM PCA");
			default:
				break;
		}
		
		// The access mode is always recorded; the keypair storage mode is copied only when the
		// mode is KEYPAIR.
		fmInfo.daltetraAwsAPIAccessMode = li.getInstanceSettingsTemplate().getDaltetraAWSAPIAccessMode();
		if (fmInfo.daltetraAwsAPIAccessMode == InstanceSettingsTemplate.DaltetraAWSAPIAccessMode.KEYPAIR) {
			fmInfo.daltetraAwsKeypairStorageMode = li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode();
			// Only AWS_SECRETS_MANAGER storage carries the access key id and the name of the
			// secret holding the secret key; other storage modes record the mode alone.
			switch (li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode()) {
			    case AWS_SECRETS_MANAGER:
			        fmInfo.daltetraAwsAccessKeyId = li.getInstanceSettingsTemplate().getDaltetraAwsAccessKeyId();
			        fmInfo.daltetraAwsSecretKeyAwsSecretName = li.getInstanceSettingsTemplate().getDaltetraAwsSecretAccessKeyAwsSecretName();
			        break;
			    default:
			        break;
			}
		}
		
		// Copied for every instance, whatever the access mode.
		fmInfo.restrictAwsMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAwsMetadataServerAccess();

		return fmInfo;
	}
	

	/**
	 * Pre-flight check that the template's key pair exists in the network's region. It does
	 * nothing when no key pair is named and throws IllegalArgumentException when the pair is
	 * absent or cannot be checked.
	 */
	@Override
	public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
		String keypair = ist.getAwsKeyPairName();
		if (StringUtils.isEmpty(keypair)) {
			return;
		}
		
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(vn, cryptoService));
		
		try {
			DescribeKeyPairsResponse res = ec2.describeKeyPairs(DescribeKeyPairsRequest.builder().keyNames(keypair).build());
			// An empty key-pair list for the requested name means the pair is not present in that
			// region.
			if (res.keyPairs().isEmpty()) {
				throw new IllegalArgumentException("The key pair '" + keypair + "' does not exist in the '" + vn.getAwsRegion() + "' region");
			}
		} catch (Ec2Exception ex) {
			// A missing ec2:DescribeKeyPairs permission is tolerated and only logged, so creation
			// proceeds unchecked; any other EC2 error becomes an IllegalArgumentException without
			// the original cause attached.
			if (ex.awsErrorDetails().errorCode().equals("UnauthorizedOperation")) {
				logger.info("No right to check if keypair exist, see ec2:DescribeKeyPairs");
			} else {
				throw new IllegalArgumentException("The key pair '" + keypair + "' cannot be checked in the in the '" + vn.getAwsRegion() + "' region");
			}
		}
	}
	
    /**
     * Builds the unsaved entity for a freshly created EBS volume; callers persist it with the
     * creation-state snapshot in their own transaction.
     */
    private PhysicalDataVolume createPhysicalDataVolume(LogicalInstance li, CreateVolumeResponse response, PhysicalInstanceCreationState pics) {
    	PhysicalDataVolume pdv = new PhysicalDataVolume();
    	// FM-side id is "pdv-" plus a random suffix; the AWS volume id is stored separately as the
    	// EBS id.
    	pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
    	pdv.setLogicalInstance(li);
    	pdv.setAwsEBSId(response.volumeId());
    	pdv.setCreationState(pics);
    	pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
    	// A zero timestamp with state OK means the first growth is never throttled, and the status
    	// countdowns computed from it come out negative, so no warning is shown.
    	pdv.setLastGrowthStateChangedTimestamp(0);
		return pdv;
    }
    
    /**
     * Creates an empty data volume in the network's availability zone from the instance's size,
     * type and IOPS. It records which AMI will be used, and persists both entities in the caller's
     * transaction without committing.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
    	String region = li.getVirtualNetwork().getAwsRegion();
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));
    	LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);
    	
    	CreateVolumeRequest.Builder cvr = CreateVolumeRequest.builder();
    	cvr.availabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
    	   .size(li.getDataVolumeSizeGB())
    	   .volumeType(li.getDataVolumeType())
    	   .tagSpecifications(AWSUtils.getTagsWithName(ResourceType.VOLUME, "Datadir for " + li.getLabel() + " (DSS managed by FM)",
    			                                       li.getCloudApplicableTags(loadBalancer)));
    	// gp2 volumes take no provisioned IOPS setting, so IOPS is sent only for other types and
    	// only when configured.
    	if (!li.getDataVolumeType().equals("gp2") && li.getDataVolumeIOPS() != null) {
    		cvr.iops(li.getDataVolumeIOPS());
    	}
    	
    	if (li.getEncryptDataVolume()) {
    		cvr.encrypted(true);
    		// The key may be null, in which case AWS picks the default EBS encryption key
    		cvr.kmsKeyId(li.getDataVolumeEncryptionKey());
    	}
    	// The EBS id in the response is needed for the entity, so the AWS call comes before
    	// anything is written to the database.
    	CreateVolumeResponse result = ec2.createVolume(cvr.build());
    	
    	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	
    	// Image settings are looked up by the instance's image id; the AMI id is then resolved for
    	// the virtual network's region.
    	InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());
    	// Captures the instance settings at creation time; the AMI id is added to it so a later
    	// launch can be traced to the image that was current here.
    	PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
    	pics.setAwsAMIId(instanceImage.getAMIIdForRegion(region));
    	
    	PhysicalDataVolume pdv = createPhysicalDataVolume(li, result, pics);
    	
    	// Both entities join the caller's transaction; nothing is committed here, so the caller's
    	// commit makes them visible.
    	rwt.getThreadEM().persist(pics);
    	rwt.getThreadEM().persist(pdv);
    	
    	return pdv;
    }
    
    /**
     * Creates the data volume from an AWS snapshot id supplied from outside FM. The volume
     * inherits the snapshot's size and encryption rules, and the new volume's tags record the
     * source id.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));
    	// Describes exactly one snapshot by id and takes the first result.
    	Snapshot snapshot = ec2.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(externalSnapshotId).build()).snapshots().get(0);
    	
    	LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);
    	
    	// EBS cannot restore an encrypted snapshot to an unencrypted volume, so the mismatch is
    	// rejected before any volume is created.
    	if (snapshot.encrypted() && !li.getEncryptDataVolume()) {
    		throw new IllegalStateException("If the source snapshot is encrypted, the resulting data volume must be encrypted");
    	}
    	
    	// The logical instance's size is overwritten with the snapshot's size, so later growth
    	// computations start from the real volume size.
    	li.setDataVolumeSizeGB(snapshot.volumeSize());
    	
    	CreateVolumeRequest.Builder cvr = CreateVolumeRequest.builder();
    	cvr.availabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
    	   .snapshotId(externalSnapshotId)
    	   .tagSpecifications(AWSUtils.getTagsWithName(ResourceType.VOLUME, "Datadir for " + li.getLabel() + " (DSS managed by FM)",
    			                                       li.getCloudApplicableTags(loadBalancer).with("fm:restoredFromFMSnapshotId", externalSnapshotId)));
    	if (li.getEncryptDataVolume()) {
    		cvr.encrypted(true);
    		String dataVolumeKey = li.getDataVolumeEncryptionKey();
    		// With an encrypted source and no configured key, the account's default EBS KMS key is
    		// fetched and passed explicitly; otherwise the configured key, possibly null, is
    		// passed as in the other creators.
    		if (snapshot.encrypted() && dataVolumeKey == null) {
    			String defaultKmsKeyID = ec2.getEbsDefaultKmsKeyId(GetEbsDefaultKmsKeyIdRequest.builder().build()).kmsKeyId();
    			cvr.kmsKeyId(defaultKmsKeyID);
    		} else {
        		cvr.kmsKeyId(dataVolumeKey);
    		}
    	}
    	CreateVolumeResponse response = ec2.createVolume(cvr.build());
    	
    	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	
    	InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());
    	PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
    	pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
    	
    	PhysicalDataVolume pdv = createPhysicalDataVolume(li, response, pics);
    	
    	rwt.getThreadEM().persist(pics);
    	rwt.getThreadEM().persist(pdv);
    	
    	return pdv;
    }
    
    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
    	String region = li.getVirtualNetwork().getAwsRegion();
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));
    	LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);
    	
    	// The lookup goes through dbService's thread entity manager rather than the transaction
    	// passed in.
    	DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
    	
    	CreateVolumeRequest.Builder cvr = CreateVolumeRequest.builder();
    	cvr.availabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
    	   .snapshotId(dvs.getAwsSnapshotId())
    	   .tagSpecifications(AWSUtils.getTagsWithName(ResourceType.VOLUME, "Datadir for " + li.getLabel() + " (DSS managed by FM)",
                                                       li.getCloudApplicableTags(loadBalancer).with("fm:restoredFromFMSnapshotId", dvs.getId())));
    	// No size is sent for a snapshot restore, so the volume takes the snapshot's size; the key
    	// may be null, in which case AWS uses its default encryption key.
    	if (li.getEncryptDataVolume()) {
    		cvr.encrypted(true);
    		cvr.kmsKeyId(li.getDataVolumeEncryptionKey());
    	}
    	
    	CreateVolumeResponse response = ec2.createVolume(cvr.build());
    	
    	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	
    	InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());
    	PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
    	pics.setAwsAMIId(instanceImage.getAMIIdForRegion(region));
    	
    	PhysicalDataVolume pdv = createPhysicalDataVolume(li, response, pics);
    	
    	rwt.getThreadEM().persist(pics);
    	rwt.getThreadEM().persist(pdv);
    	
    	return pdv;
    }
    
    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
    	PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
    	LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);

    	if (pdv == null) {
    		throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());
    	}
    	// Captured once, so the timestamp embedded in the AWS description and the stored creation
    	// date match exactly.
    	long now = System.currentTimeMillis();
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));
    	CreateSnapshotResponse csr;
    	try {
    		csr = ec2.createSnapshot(CreateSnapshotRequest.builder()
    				.description(String.format("fm-snap-%s-%s-%s", li.getId(), description, DKUDateUtils.isoFormatFileFriendlyLocal(now)))
    				.volumeId(pdv.getAwsEBSId())
    				.tagSpecifications(AWSUtils.getTagsWithName(ResourceType.SNAPSHOT, "Snapshot of " + li.getLabel() + " (DSS managed by FM)",
											                    li.getCloudApplicableTags(loadBalancer).with("fm:snapshotType", snapshotType).with("fm:reasonForSnapshot", description)))
				.build());
    	} catch (Ec2Exception e) {
    		// Only HTTP 400 with InvalidVolume.NotFound is turned into VolumeNotFoundException, so
    		// callers can tell a vanished disk apart from other EC2 failures.
    		if (e.statusCode() == 400 && e.awsErrorDetails().errorCode().equals("InvalidVolume.NotFound")) {
    			throw new VolumeNotFoundException(pdv.getAwsEBSId(), e);
    		} else {
    			throw e;
    		}
    	}
    	
    	DataVolumeSnapshot dvs = new DataVolumeSnapshot();
    	// FM id "dvs-" plus a random suffix, distinct from the AWS snapshot id stored next to it.
    	dvs.setId("dvs-" + SecretKeyGenerator.generate(12));
    	dvs.setLogicalInstance(li);
    	dvs.setAwsSnapshotId(csr.snapshotId());
    	dvs.setCreationDate(now);
    	dvs.setSnapshotType(snapshotType);
    	dvs.setDescription(description);
    	return dvs;
    }
    
    
    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(logicalInstance.getVirtualNetwork(), cryptoService));
    	
    	try {
    		ec2.deleteSnapshot(DeleteSnapshotRequest.builder().snapshotId(dataVolumeSnapshot.getAwsSnapshotId()).build());
    	} catch (Ec2Exception e) {
    		// Matched on the error code alone; every other EC2 error is rethrown.
    		if (e.awsErrorDetails().errorCode().equals("InvalidSnapshot.NotFound")) {
    			// It already does not exist, go ahead
    		} else {
    			throw e;
    		}
    	}
    }
    
    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(logicalInstance.getVirtualNetwork(), cryptoService));
    	try {
    		ec2.deleteVolume(DeleteVolumeRequest.builder().volumeId(physicalDataVolume.getAwsEBSId()).build());
    	} catch (Ec2Exception e) {
    		if (e.statusCode() == 400 && e.awsErrorDetails().errorCode().equals("InvalidVolume.NotFound")) {
    			throw new VolumeNotFoundException(physicalDataVolume.getAwsEBSId(), e);
    		} else {
    			throw e;
    		}
    	}
    }

    @Override
	public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException {
    	FMSettings settings = FMApp.getFMSettingsUnsafe();
    	String region = li.getVirtualNetwork().getAwsRegion();
    	
    	AWSInstanceUserDataFMInfo fmInfo = generateFMInfo(settings, li);
    	// The user data carries the FM info built above, including certificate and AWS access
    	// settings, to the new VM.
    	String awsUserData = CloudInstanceServiceUtils.generateUserData(fmInfo);
    	
    	InstanceSettingsTemplate ist =  li.getInstanceSettingsTemplate();
    	
    	PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
    	// The data volume must already exist and be committed; it is attached after boot rather
    	// than created with the instance.
    	if (pdv == null) {
    		throw new IllegalStateException("No PDV for instance: " + li.getId());
    	}
    	
    	InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());
    	

    	logger.info("ASSIGN PUBLIC IP: "+li.getVirtualNetwork().isAwsAssignPublicIP());
        // Device index 0 is the primary interface, placed in the virtual network's subnet.
        InstanceNetworkInterfaceSpecification.Builder networkSpec = InstanceNetworkInterfaceSpecification.builder()
        		.deviceIndex(0)
        		.subnetId(li.getVirtualNetwork().getAwsSubnetId());
        // A fixed private address is requested only when one is configured; otherwise the subnet
        // assigns one.
        if (StringUtils.isNotBlank(li.getAwsPrivateIP())) {
        	networkSpec.privateIpAddress(li.getAwsPrivateIP());
        }

        String groups = li.getVirtualNetwork().getAwsSecurityGroups();
        // Security groups are stored as one comma-separated string and split as-is, without
        // trimming: "sg-1,sg-2" becomes two ids.
        if (StringUtils.isNotBlank(groups)) {
            networkSpec.groups(Lists.newArrayList(groups.split(",")));
        }

		// The requireIMDSv2 property defaults to "true", giving REQUIRED session tokens for the
		// metadata service; only an explicit false makes them OPTIONAL.
		boolean requireIMDSv2 = Boolean.parseBoolean(DKUApp.getProperty("requireIMDSv2", "true"));

        networkSpec.associatePublicIpAddress(li.getVirtualNetwork().isAwsAssignPublicIP());
        InstanceMetadataOptionsRequest metadataOptions = InstanceMetadataOptionsRequest.builder().httpTokens(requireIMDSv2 ? HttpTokensState.REQUIRED : HttpTokensState.OPTIONAL).build();

        // minCount and maxCount of 1 make EC2 launch exactly one instance or fail.
        RunInstancesRequest.Builder riq = RunInstancesRequest.builder()        		
				        .metadataOptions(metadataOptions)
						.minCount(1)
						.maxCount(1)
						.networkInterfaces(networkSpec.build())
				        .imageId(instanceImage.getAMIIdForRegion(region))
				        .instanceType(li.getCloudInstanceType())
				        .userData(awsUserData);
		
		// At launch the startup profile wins; the runtime profile is used only when no startup
		// profile is set. The configure*StartupPhase methods switch profiles later.
		if (StringUtils.isNotBlank(ist.getStartupInstanceProfileArn())) {
			riq.iamInstanceProfile(IamInstanceProfileSpecification.builder().arn(ist.getStartupInstanceProfileArn()).build());					
		 } else if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn())) {
			riq.iamInstanceProfile(IamInstanceProfileSpecification.builder().arn(ist.getRuntimeInstanceProfileArn()).build());					
		 }
		if (StringUtils.isNotBlank(ist.getAwsKeyPairName())) {
			   riq.keyName(ist.getAwsKeyPairName());
		}
		
		// The root disk mapping is sent only when a root size is set; otherwise the AMI's own root
		// settings apply. The type and IOPS are optional within it.
		if (li.getRootVolumeSizeGB() != null) {
			EbsBlockDevice.Builder ebd = EbsBlockDevice.builder();
			ebd.volumeSize(li.getRootVolumeSizeGB());
			if (li.getAwsRootVolumeType() != null) {
				ebd.volumeType(li.getAwsRootVolumeType());
		    	// IOPS is passed only for io1 and gp3 root volumes.
		    	if (li.getAwsRootVolumeType().equals("io1") || li.getAwsRootVolumeType().equals("gp3")) {
		    		ebd.iops(li.getAwsRootVolumeIOPS());
		    	}
			}
        	// The root disk is encrypted only when both data and root encryption are enabled, and
        	// it reuses the data volume's key.
        	if (li.getEncryptDataVolume() && li.getEncryptRootVolume()) {
        		ebd.encrypted(true);
        		ebd.kmsKeyId(li.getDataVolumeEncryptionKey());
        	}
			riq.blockDeviceMappings(BlockDeviceMapping.builder()
					.deviceName("/dev/sda1")
					.ebs(ebd.build())
					.build());
		}
		
		// The FM id is generated before launch so it can go into resource tags and event logs
		// before the database row exists.
		String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);
		LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);
		// Map.of is immutable, so it is copied into a HashMap to allow the optional root-volume
		// entry below.
		Map<ResourceType, String> resourceTypesToTag = new HashMap<>(Map.of(
			ResourceType.INSTANCE, String.format("%s (DSS managed by FM)", li.getLabel()),
			ResourceType.NETWORK_INTERFACE, String.format("Network interface for %s (DSS managed by FM)", li.getLabel())
		));
		// The skipRootVolumeTag property defaults to false, so the root volume is tagged unless it
		// is explicitly turned off.
		boolean skipRootVolumeTag = Boolean.parseBoolean(DKUApp.getProperty("skipRootVolumeTag", "false"));
		if (!skipRootVolumeTag) {
			resourceTypesToTag.put(ResourceType.VOLUME, String.format("Root volume for %s (DSS managed by FM)", li.getLabel()));
		}
		// One TagSpecification per resource type, each with its own Name and the shared
		// fm:physicalInstanceId tag, so EC2 tags them at creation.
		Collection<TagSpecification> tags = resourceTypesToTag.entrySet().stream()
				.map(resource -> AWSUtils.getTagsWithName(resource.getKey(), resource.getValue(), li.getCloudApplicableTags(loadBalancer).with("fm:physicalInstanceId", physicalInstanceId)))
				.collect(Collectors.toList());
		
		riq.tagSpecifications(tags);
		logger.info("RIQ: " + JSON.pretty(riq));
		
		eventsLogService.addEventASync_NT(li, null, "pi-creation-started",
				JF.obj().with("physicalInstanceId", physicalInstanceId)
				        .with("cloudInstanceType", li.getCloudInstanceType())
				        .with("imageId", li.getImageId()));
		
		// Create the client
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));

		RunInstancesResponse rir = ec2.runInstances(riq.build());
		
		// There's only one, as minCount and maxCount are 1
		String awsInstanceId = rir.instances().get(0).instanceId();
		
		eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started",
				JF.obj().with("physicalInstanceId", physicalInstanceId)
						.with("ec2InstanceId", awsInstanceId));

		PhysicalInstance pi = new PhysicalInstance();
		// The physical instance row is committed right after launch, before the long wait, so the
		// EC2 id is on record even if a later step throws.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			// Write down the ID on DB
			PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
	        pi.setId(physicalInstanceId);
	        pi.setLogicalInstance(li);
	        pi.setCreationState(pics);
	        pi.setAwsEC2InstanceId(awsInstanceId);
	        rwt.getThreadEM().persist(pics);
	        rwt.getThreadEM().persist(pi);
	        
			rwt.commit();
		}
		
		logger.info("Waiting for instance to be running");
		// Blocks by polling DescribeInstances until the instance reports running; the volume
		// attach below needs a running instance.
		ec2.waiter().waitUntilInstanceRunning(DescribeInstancesRequest.builder().instanceIds(awsInstanceId).build());
		
		Volume dataVolume = null;
		try {
			// The data volume is described to learn its source snapshot for tagging; doing it
			// before the attach turns a vanished disk into a clear message instead of an attach
			// failure.
			List<Volume> matchingVolumes = ec2.describeVolumes(DescribeVolumesRequest.builder().volumeIds(pdv.getAwsEBSId()).build()).volumes();
			if (!matchingVolumes.isEmpty()) {
				dataVolume = matchingVolumes.get(0);
			}
		} catch (Ec2Exception e) {
			if (e.statusCode() == 400 && e.awsErrorDetails().errorCode().equals("InvalidVolume.NotFound")) {
				throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'", pdv.getAwsEBSId(), li.getInstanceSettingsTemplate().getId()));
			} else {
				throw e;
			}
		}
        
		logger.info("Instance is running, attaching volume");
		// The data disk is attached as /dev/sdf, separate from the /dev/sda1 root mapping.
		ec2.attachVolume(AttachVolumeRequest.builder().device("/dev/sdf").instanceId(awsInstanceId).volumeId(pdv.getAwsEBSId()).build());
		
        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached",
                JF.obj().with("physicalInstanceId", physicalInstanceId)
						.with("ec2InstanceId", awsInstanceId));

		// Re-tags the data disk with the new physical instance id and, if it came from a snapshot,
		// that snapshot id. This is best effort: any failure is logged and launch continues.
		try {
			CloudTagList additionalTags = new CloudTagList().with("fm:physicalInstanceId", physicalInstanceId);
			if (dataVolume != null && !StringUtils.isBlank(dataVolume.snapshotId())) {
				additionalTags.with("fm:restoredFromFMSnapshotId", dataVolume.snapshotId());
			}
			ec2.createTags(CreateTagsRequest.builder()
					.tags(AWSUtils.getTags(ResourceType.VOLUME, li.getCloudApplicableTags(loadBalancer).with(additionalTags)).tags())
					.resources(pdv.getAwsEBSId())
					.build());

		} catch (Exception e) {
			logger.warnV(e, "Unable to update tags on data disk '%s' of instance '%s'. Skipping.", pdv.getAwsEBSId(), awsInstanceId);
		}

		logger.info("Assign elastic IP: " + li.isAwsAssignElasticIP());
		// The Elastic IP is bound by allocation id only when the instance asks for it.
		if (li.isAwsAssignElasticIP()) {
			AssociateAddressRequest aar = AssociateAddressRequest.builder().instanceId(awsInstanceId).allocationId(li.getAwsElasticIPAllocationId()).build();
			ec2.associateAddress(aar);
		}
		
		// Now update the DNS
		awsdnsService.updateDnsRecords(ec2, awsInstanceId, pi, DNSservice.RecordType.A, li.getCloudApplicableTags(loadBalancer).asMap());
		
		// Update the tags on the snapshots
		try {
			// Best-effort re-tagging of all snapshots recorded for this logical instance with the
			// current name and tags; snapshots with no AWS id are filtered out, and errors only
			// log a warning.
			List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
			if (snapshots != null && !snapshots.isEmpty()) {
				Collection<String> snapshotIds = snapshots.stream().map(DataVolumeSnapshot::getAwsSnapshotId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
				ec2.createTags(CreateTagsRequest.builder()
					.resources(snapshotIds)
					.tags(AWSUtils.getTagsWithName(ResourceType.SNAPSHOT, "Snapshot of " + li.getLabel() + " (DSS managed by FM)",
						                           li.getCloudApplicableTags(loadBalancer)).tags())
					.build()
				);
			} else {
				logger.debugV("The instance '%s' has no linked snapshots, or none was found", li.getLabel());
			}
		} catch (Exception e) {
			logger.warnV(e, "Error updating tags for snapshots of instance '%s'", li.getLabel());
		}
		
		return physicalInstanceId;
	}
    
    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
    	PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
    	boolean growthSuccessful = false;
    	
    	// Milliseconds since the growth state last changed; the initial timestamp of 0 makes this
    	// very large, so a new volume is never delayed.
    	long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
    	
		// Proceeds when the state is OK or when the wait for the current error state has passed.
		// Example: AWS_OPTIMTIZING set 30000 ms ago gives 30000 < 60000, so the call is skipped
		// and returns false.
		if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK ||
			(AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) ||
			(AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT)
		) {
			// Continue

    	}
    	else {
    		logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
    		return growthSuccessful;
    	}
    	
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));
    	
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
    		int currentSize = li.getDataVolumeSizeGB();
			// Example: 100 GB with factor 1.5 gives 150. A factor that does not raise the size,
			// such as 1.0, gives 101 because of the +1 floor. A maximum of 120 then caps 150 to
			// 120.
			int newSize = (int) Math.ceil(growthFactor * currentSize);
			if (newSize <= currentSize) {
				newSize = currentSize + 1;
			}
			if (li.getDataVolumeSizeMaxGB() < newSize) {
				newSize = li.getDataVolumeSizeMaxGB();
			}

			try {
				ec2.modifyVolume(ModifyVolumeRequest.builder().size(newSize).volumeId(pdv.getAwsEBSId()).build());
				
				// On success the state resets to OK and the stored size is updated, so the next
				// growth starts from the new size.
				pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
				pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
				li.setDataVolumeSizeGB(newSize);
				growthSuccessful = true;
				
			} catch(Ec2Exception e) {
				logger.warn("EBS Volume cannot be grown", e);
				// IncorrectModificationState puts the volume in AWS_OPTIMTIZING, which allows a
				// retry after 60000 ms; the call returns false without throwing.
				if (e.awsErrorDetails().errorCode().equals("IncorrectModificationState")) {
					// AWS is probably still OPTIMIZING the EBS, we quietly retry at next iteration
					pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING);
					pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
				}
				else if (e.awsErrorDetails().errorCode().equals("VolumeModificationRateExceeded")){
					pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT);
					pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
				}
				else {
					// Any other EC2 error is rethrown before commit, so neither state nor size
					// changes are saved.
					throw e;
				}
			}
			
			// Both entities are saved after a success or a tolerated error, so the retry state
			// survives to the next call.
			rwt.getThreadEM().persist(pdv);
			rwt.getThreadEM().persist(li);
			
			rwt.commit();
		}
		
		return growthSuccessful;
    }
    
    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance pi) {
		logger.info("Instance is starting up, switching the role if needed");    
		InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
		boolean instanceHasStartupRole = StringUtils.isNotBlank(ist.getStartupInstanceProfileArn());
		
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService));
		
		// Looks up the instance's current profile associations through an instance-id filter; only
		// the first association is used below.
		DescribeIamInstanceProfileAssociationsResponse describer = ec2.describeIamInstanceProfileAssociations(DescribeIamInstanceProfileAssociationsRequest.builder().filters(
				Filter.builder().name("instance-id").values(pi.getAwsEC2InstanceId()).build()).build());

		// For before startup, we never check if it is currently using startup already. We just deassociate then reassociate
		if (instanceHasStartupRole) {
			logger.info("Instance has a startup role " + ist.getStartupInstanceProfileArn() + ", need to associate it to the VM");
			// Get and disassociate runtime role if present
			if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn()) && !describer.iamInstanceProfileAssociations().isEmpty()) {
				logger.info("Instance has a runtime role " + ist.getRuntimeInstanceProfileArn() + ", disassociating runtime one first");
				
				// Need to first disassociate the old one
				String associationId = describer.iamInstanceProfileAssociations().get(0).associationId();
				String oldARN = describer.iamInstanceProfileAssociations().get(0).iamInstanceProfile().arn();
				logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);
				
				ec2.disassociateIamInstanceProfile(DisassociateIamInstanceProfileRequest.builder().associationId(associationId).build());
			}
			logger.info("Associating startup profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn());
			ec2.associateIamInstanceProfile(AssociateIamInstanceProfileRequest.builder().iamInstanceProfile(IamInstanceProfileSpecification.builder()
					.arn(pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn())
					.build()).instanceId(pi.getAwsEC2InstanceId()).build());
		}
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
		logger.info("Instance has finished startup, switching the role if needed");    
		InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
		boolean instanceHasRuntimeRole = StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn());
		
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService));
		
		// Now, we deassociate the current Association ID if any, 
		    // If it is exactly the ARN we want, do nothing
		    // Else deassociate
		DescribeIamInstanceProfileAssociationsResponse describer = ec2.describeIamInstanceProfileAssociations(DescribeIamInstanceProfileAssociationsRequest.builder().filters(
				Filter.builder().name("instance-id").values(pi.getAwsEC2InstanceId()).build()).build());
			
		// Set when the current association already uses the runtime ARN, so no second association
		// is attempted.
		boolean skipReassociation = false;
		
		// We deassociate if mismatch
		if (! describer.iamInstanceProfileAssociations().isEmpty()) {
			String associationId = describer.iamInstanceProfileAssociations().get(0).associationId();
			String oldARN = describer.iamInstanceProfileAssociations().get(0).iamInstanceProfile().arn();
			
			logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);
			boolean disassociate = false;
			if (!instanceHasRuntimeRole) {
				logger.info("Instance has no runtime ARN profile, disassociating");
				disassociate = true;
			}
			else if (instanceHasRuntimeRole && !oldARN.equals(ist.getRuntimeInstanceProfileArn())) {
				logger.info("Instance has different runtime profile ARN " + ist.getRuntimeInstanceProfileArn() + " than current one, disassociating current one");
				disassociate = true;
			}
			else if (instanceHasRuntimeRole){
				logger.info("Instance has same runtime role as current one, not disassociating (and thus not reassociating)");
				skipReassociation = true;
			}
			
			if (disassociate) {
				ec2.disassociateIamInstanceProfile(DisassociateIamInstanceProfileRequest.builder().associationId(associationId).build());
			}
		}
			
		// Now check for reassociation
		if (instanceHasRuntimeRole && ! skipReassociation) {
			logger.info("Associating runtime profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn());
			ec2.associateIamInstanceProfile(AssociateIamInstanceProfileRequest.builder().iamInstanceProfile(IamInstanceProfileSpecification.builder()
					.arn(pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn())
					.build()).instanceId(pi.getAwsEC2InstanceId()).build());
		}
    }

    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService));
    	
		logger.infoV("Requesting termination of instance li=%s pi=%s aws=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
    	ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
		logger.infoV("waiting for termination of instance li=%s pi=%s aws=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
    	ec2.waiter().waitUntilInstanceTerminated(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());

		awsdnsService.removeDNSRecords(pi.getLogicalInstance().getVirtualNetwork(), pi.getLogicalInstance().getLabel(), DNSservice.RecordType.A, true);
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
    	LogicalInstance li = pi.getLogicalInstance();
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));

		String awsEC2InstanceId = pi.getAwsEC2InstanceId();

		logger.infoV("Requesting start of instance li=%s pi=%s aws=%s", pi.getId(), li.getId(), awsEC2InstanceId);
		ec2.startInstances(StartInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());

		logger.infoV("Waiting for start of instance li=%s pi=%s aws=%s to complete", pi.getId(), li.getId(), awsEC2InstanceId);
		ec2.waiter().waitUntilInstanceRunning(DescribeInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());

		if (!li.isAwsAssignElasticIP()) {
			LogicalLoadBalancer loadBalancer = instancesService.getLoadBalancer(li);
			awsdnsService.updateDnsRecords(ec2, awsEC2InstanceId, pi, DNSservice.RecordType.A, li.getCloudApplicableTags(loadBalancer).asMap());
		}

	}

    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService));
    	
		logger.infoV("Requesting stop of instance li=%s pi=%s aws=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
    	ec2.stopInstances(StopInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
		logger.infoV("waiting for stop of instance li=%s pi=%s aws=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
    	ec2.waiter().waitUntilInstanceStopped(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
    }

    @Override
	public void rebootPhysicalInstance(PhysicalInstance pi) {
    	LogicalInstance li = pi.getLogicalInstance();
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService));

		String awsEC2InstanceId = pi.getAwsEC2InstanceId();

		logger.infoV("Requesting restart of instance li=%s pi=%s aws=%s", pi.getId(), li.getId(), awsEC2InstanceId);
		ec2.rebootInstances(RebootInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());

		logger.infoV("Waiting for restart of instance li=%s pi=%s aws=%s to complete", pi.getId(), li.getId(), awsEC2InstanceId);
		ec2.waiter().waitUntilInstanceRunning(DescribeInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());
	}

    @Override
	public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
		return piList.stream()
				.collect(Collectors.groupingBy(physicalInstance -> physicalInstance.getLogicalInstance().getVirtualNetwork()))
				.entrySet()
				.stream()
				.flatMap(e -> getPhysicalInstancesCloudState(e.getKey(), e.getValue()).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Returns one state per distinct EC2 id, defaulting to whatever PhysicalInstanceCloudState
	 * starts with. Duplicate EC2 ids keep only the last instance. An EC2 error leaves the whole
	 * network's states at their defaults.
	 */
	public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(VirtualNetwork virtualNetwork, Collection<PhysicalInstance> piList) {
		Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(virtualNetwork, cryptoService));

		Map<String, PhysicalInstanceCloudState> cloudStateMap = new HashMap<>();

		for (PhysicalInstance pi : piList) {
			cloudStateMap.put(pi.getAwsEC2InstanceId(), new PhysicalInstanceCloudState(pi));
		}

		try {
			DescribeInstancesResponse describeResult = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(cloudStateMap.keySet()).build());

			for (Reservation reservation : describeResult.reservations()) {
				for (Instance ec2Instance : reservation.instances()) {
					PhysicalInstanceCloudState state = cloudStateMap.get(ec2Instance.instanceId());
					// Instances EC2 returns that were not requested are logged and skipped.
					if (state == null) {
						logger.warn("Received instance state about a non-requested instance: " + ec2Instance.instanceId());
						continue;
					}

					state.cloudMachineExists = true;
					// Only RUNNING counts as up; an instance that is pending, stopping or stopped
					// still counts as existing.
					if (ec2Instance.state().name() == InstanceStateName.RUNNING) {
						state.cloudMachineIsUp = true;
					}
				}
			}
		} catch (Ec2Exception e) {
			logger.warn("Failed to describe instances, they are probably not available", e);
		}

		return cloudStateMap.values();
	}

	@Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv,  PublicPhysicalInstanceStatus status) {
    	String region = pi.getLogicalInstance().getVirtualNetwork().getAwsRegion();
    	
    	Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService));

		try {
			DescribeInstancesResponse described = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
			
			List<Reservation> reservations = described.reservations();
			if (reservations.isEmpty()) {
				status.cloudMachineExists = false;
			} else {
				status.cloudMachineExists = true;
				
				// A single id was requested, so the first instance of the first reservation is the
				// one asked for.
				Instance instance = reservations.get(0).instances().get(0);
				if (instance.state().name() == InstanceStateName.RUNNING) {
					status.cloudMachineIsUp = true;
				} else {
					// STOPPING also marks the status as in transition; every non-running state
					// adds a fatal not-deployed message naming the state.
					if (instance.state().name() == InstanceStateName.STOPPING) {
						status.cloudInTransition = true;
					}
					status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "EC2 machine is not RUNNING: it is '%s'", instance.state().name());
				}
				
				status.awsRegionId = region;
				status.awsInstanceId = instance.instanceId();
				status.privateIP = instance.privateIpAddress();
				status.publicIP = instance.publicIpAddress();
			}
			
			// The external URL is copied only when the describe call succeeds.
			status.externalURL = pi.getLogicalInstance().getExternalURL();
			
		} catch (Ec2Exception e) {
			logger.warn("Failed to describe instance, it's probably not available", e);
			status.cloudMachineExists = false;
			// On a describe failure the machine is reported as missing, and the cause chain is put
			// into the message.
			status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the EC2 machine: %s", ExceptionUtils.getMessageWithCauses(e));
		}
		
		VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();
		// DNS names come from the stored physical instance, not from EC2, so they are filled even
		// when the describe call failed.
		status.privateDNS = pi.getPrivateDnsName();
		status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);

		status.publicDNS = pi.getPublicDnsName();
		// A configured external URL takes priority over the computed public URL.
		if (StringUtils.isBlank(status.externalURL)) {
			status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
		} else {
			status.publicURL = status.externalURL;
		}
		
		if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) {
			// Remaining = delay − (now − last change). Example: a change 20000 ms ago gives 60000
			// − 20000 = 40000 > 0, so the warning shows.
			long remainingTimeMillis = AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
			if (0 < remainingTimeMillis) {
				status.statusMessages.withWarning(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW,"EBS volume cannot be grown in OPTIMIZING state.");
			}
		}
		else if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT) {
			long remainingTimeMillis = AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
			if (0 < remainingTimeMillis) {
				// Example: 7530000 ms remaining gives 2 hours; 7530000 − 7200000 = 330000 ms
				// truncates to 5 minutes.
				long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis);
				long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis - 3600000*remainingHours);

				status.statusMessages.withWarningV(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW,"EBS volume exceeded the growth rate limit. Remaining time before next growth: %d hour(s) and %d minute(s)", remainingHours, remainingMinutes);
			}
		}
    }
    
    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
    	String prefix = (virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://");
		if (dnsName != null) {
			return StringUtils.removeEnd(prefix + dnsName, ".");
		} else if (ip != null) {
			return prefix + ip;
		} else {
			return null;
		}
    }

    /**
     * Static logger shared by every method; declared last but initialised with the class, so it is
     * ready before any instance method runs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.instances");
}
