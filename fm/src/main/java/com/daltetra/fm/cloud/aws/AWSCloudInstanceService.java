/*
 * Drives EC2 through each stage of a managed instance's life and keeps the database rows in step
 * with what was done in the cloud. A data volume is created and recorded first, with its rows
 * persisted in the caller's transaction. createPhysicalInstance then launches the VM, commits its
 * own row, waits for it to run, attaches that volume at /dev/sdf, tags it, associates any elastic
 * IP, writes DNS records through updateDnsRecords and finally resyncs the tags on the instance's
 * snapshots. The startup profile is put on the VM by the launch and by
 * configurePhysicalInstanceBeforeStartupPhase, and configurePhysicalInstanceAfterStartupPhase
 * swaps in the runtime profile. Volume growth stores an error state and timestamp on the volume
 * row, which growPhysicalDataVolume and fillPhysicalStatusWithCloudSpecificData both check against
 * the same two retry delays.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.Strings;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TagSpecification;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Volume;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.TerminationProtectionException;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.cloud.aws.sdk.Ec2ClientWrapper;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDNSRecord;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.server.tag.TagService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * EC2 implementation of the instance lifecycle: data volumes and their snapshots, VM launch and
 * power actions, instance profile switching, DNS records and status. Each call builds its EC2
 * client from the account of the instance's virtual network.
 */
public class AWSCloudInstanceService implements CloudInstanceServiceInterface {
    /**
     * Source of both the plain Ec2Client and the Ec2ClientWrapper, always keyed by the account
     * built from a virtual network.
     */
    private final AWSClientService awsClientService;
    /**
     * Used to look up the volume of an instance and to open the read-write transactions committed
     * by createPhysicalInstance, growPhysicalDataVolume and updateDnsRecords.
     */
    private final DatabaseAccessService dbService;
    private final InstancesCRUDService instancesService;
    private final InstancesEventLogService eventsLogService;
    /**
     * Adds the public and private records in updateDnsRecords and removes the A records of every
     * zone after termination.
     */
    private final AWSDNSService awsdnsService;
    private final CloudCryptoService cryptoService;
    /**
     * Supplies the settings and the requireIMDSv2 and skipRootVolumeTag properties read during
     * launch.
     */
    private final FMApp fmApp;
    private final InstanceImagesSettingsRepository instanceImagesSettingsRepository;
    private final TagService tagService;
    /**
     * Used only by generateFMInfo to compute the host names that go on the instance certificate.
     */
    private final FQDNService<?, ?> fqdnService;
    /**
     * Tells which public, private or full set of DNS zones belong to a virtual network, for record
     * creation and removal.
     */
    private final AWSDnsZoneResolverService awsdnsZoneResolverService;

    /**
     * Every collaborator is injected and held in a final field, so apart from the static logger an
     * instance of this service keeps no mutable state between calls.
     */
    @Autowired
    public AWSCloudInstanceService(AWSClientService awsClientService, DatabaseAccessService dbService,
        InstancesCRUDService instancesService, InstancesEventLogService eventsLogService,
        AWSDNSService awsdnsService, CloudCryptoService cryptoService, FMApp fmApp,
        InstanceImagesSettingsRepository instanceImagesSettingsRepository,
        TagService tagService, FQDNService<?, ?> fqdnService, AWSDnsZoneResolverService awsdnsZoneResolverService) {
        this.awsClientService = awsClientService;
        this.dbService = dbService;
        this.instancesService = instancesService;
        this.eventsLogService = eventsLogService;
        this.awsdnsService = awsdnsService;
        this.cryptoService = cryptoService;
        this.fmApp = fmApp;
        this.instanceImagesSettingsRepository = instanceImagesSettingsRepository;
        this.tagService = tagService;
        this.fqdnService = fqdnService;
        this.awsdnsZoneResolverService = awsdnsZoneResolverService;
    }


    /**
     * Extra AWS fields serialized into the instance user data alongside the common ones.
     */
    static class AWSInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
        /**
         * Filled only under the CUSTOM_CERTIFICATE strategy, otherwise left null.
         */
        String                                                  sslCertificateAwsSecretName;
        /**
         * Always copied from the instance settings template, whatever the mode.
         */
        InstanceSettingsTemplate.DaltetraAWSAPIAccessMode        daltetraAwsAPIAccessMode;
        /**
         * Set only in KEYPAIR access mode.
         */
        InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode   daltetraAwsKeypairStorageMode;
        /**
         * Set only when the key pair is stored in AWS_SECRETS_MANAGER, together with the secret
         * name below.
         */
        String                                                  daltetraAwsAccessKeyId;
        String                                                  daltetraAwsSecretKeyAwsSecretName;
        /**
         * Always overwritten from the template by generateFMInfo, so the default matters only to
         * code that builds the object some other way.
         */
        boolean                                                 restrictAwsMetadataServerAccess;            // defaults to false
    }


    /**
     * Builds the user data payload sent to the instance. Certificate domain names are filled only
     * for the LETSENCRYPT and SELF_SIGNED strategies, and custom certificate fields only for
     * CUSTOM_CERTIFICATE. AWS_ACM_PCA fails the whole creation.
     */
    private AWSInstanceUserDataFMInfo generateFMInfo(FMSettings settings, LogicalInstance li) {
        // The common fields come first. The switch below appends to domainNamesForCertificate, so
        // that collection must already exist once fillFMInfo returns.
        AWSInstanceUserDataFMInfo fmInfo = new AWSInstanceUserDataFMInfo();
        CloudInstanceServiceUtils.fillFMInfo(cryptoService, fmInfo, settings, li, fmApp);

        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        // A null strategy would make this switch throw a NullPointerException before any cloud
        // call is made.
        switch (virtualNetwork.getHttpsStrategy()) {
        case LETSENCRYPT:
        case SELF_SIGNED:
            // Names are derived from the network and the instance label, so two instances with
            // different labels get different certificate names.
            FQDNService.FQDNs fqdns = fqdnService.getFQDNs(virtualNetwork, li.getLabel());
            // the instance has a public IP if one is auto-assigned by the network or an elastic IP is attached
            boolean doesInstanceHavePublicIp = virtualNetwork.isAwsAssignPublicIP() || li.isAwsAssignElasticIP();
            // Whether the instance will be reachable on a public address decides which of the
            // computed names are kept.
            List<String> fqdnList = fqdns.filter(doesInstanceHavePublicIp,true).asList();
            fmInfo.domainNamesForCertificate.addAll(fqdnList);
            // The user-supplied extra names are added after the computed ones.
            fmInfo.domainNamesForCertificate.addAll(li.getAdditionalDomainNamesForCertificate());
            // Staging is enabled only when the variable is "true", ignoring case. An unset
            // variable counts as false.
            fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
            fmInfo.contactMail = virtualNetwork.getContactMail();
            break;
        case CUSTOM_CERTIFICATE:
            fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
            fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
            fmInfo.sslCertificateAwsSecretName = li.getSslCertificateAwsSecretName();
            break;
        case AWS_ACM_PCA:
            // Thrown while the user data is still being built, so a launch with this strategy
            // fails before any EC2 call.
            throw new NotImplementedException("AWS ACM PCA");
        // Without HTTPS no certificate fields are filled, and they keep whatever fillFMInfo left
        // in them.
        case NONE:
        default:
            // nothing to do
        }

        // Copied whatever the mode, so the instance can tell which of the fields below to expect.
        fmInfo.daltetraAwsAPIAccessMode = li.getInstanceSettingsTemplate().getDaltetraAWSAPIAccessMode();
        // The key pair fields are set only in KEYPAIR mode, and the access key id and secret name
        // only for AWS_SECRETS_MANAGER storage. In all other cases they stay null.
        if(fmInfo.daltetraAwsAPIAccessMode == InstanceSettingsTemplate.DaltetraAWSAPIAccessMode.KEYPAIR) {
            fmInfo.daltetraAwsKeypairStorageMode = li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode();
            switch (li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode()) {
            case AWS_SECRETS_MANAGER: //everything needed is already in settings
                fmInfo.daltetraAwsAccessKeyId = li.getInstanceSettingsTemplate().getDaltetraAwsAccessKeyId();
                fmInfo.daltetraAwsSecretKeyAwsSecretName = li.getInstanceSettingsTemplate().getDaltetraAwsSecretAccessKeyAwsSecretName();
                break;
            default:
                break;
            }
        }
        // Copied for every access mode, independently of the key pair fields.
        fmInfo.restrictAwsMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAwsMetadataServerAccess();

        return fmInfo;
    }

    /**
     * Fails early if the configured key pair cannot be found in the network's region. An empty
     * list, or any EC2 error other than UnauthorizedOperation, ends in IllegalArgumentException,
     * and a missing right to describe key pairs only logs a line and lets creation go on.
     */
    @Override
    public void checkInstanceCreation(VirtualNetwork vn, InstanceSettingsTemplate ist) {
        String keypair = ist.getAwsKeyPairName();
        // isEmpty is used, not isBlank, so a name made only of spaces is still sent to EC2 and
        // checked.
        if(StringUtils.isEmpty(keypair)) return;
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(vn, cryptoService, FMApp.getFMSettingsUnsafe()));
        try {
            // The request filters on the single configured name, so an empty result means no such
            // key pair in this region.
            DescribeKeyPairsResponse res = ec2.describeKeyPairs(DescribeKeyPairsRequest.builder().keyNames(keypair).build());
            if(res.keyPairs().isEmpty()) {
                throw new IllegalArgumentException("The key pair '" + keypair + "' does not exist in the '" + vn.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe()) + "' region");
            }
        } catch(Ec2Exception ex) {
            // Without ec2:DescribeKeyPairs the check cannot be made, and creation is allowed to go
            // on.
            if(ex.awsErrorDetails().errorCode().equals("UnauthorizedOperation")) {
                logger.info("No right to check if keypair exist, see ec2:DescribeKeyPairs");
            } else {
                throw new IllegalArgumentException("The key pair '" + keypair + "' cannot be checked in the in the '" + vn.getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe()) + "' region");

            }
        }
    }



    /**
     * Builds the volume row without persisting it. The zero timestamp means the growth delays
     * never hold back the first growth.
     */
    private PhysicalDataVolume createPhysicalDataVolume(LogicalInstance li, CreateVolumeResponse response, PhysicalInstanceCreationState pics) {
        // Only the in-memory row is built here; the caller is the one that persists it.
        PhysicalDataVolume pdv = new PhysicalDataVolume();
        // FM volume ids take a pdv- prefix followed by a generated suffix. They are separate from
        // the EBS id stored just below.
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAwsEBSId(response.volumeId());
        // Links the volume to the settings snapshot taken when it was created.
        pdv.setCreationState(pics);
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        pdv.setLastGrowthStateChangedTimestamp(0L);
        return pdv;
    }

    /**
     * @param size can be null (if volume is created from snapshot for example).
     */
    private CreateVolumeRequest buildCreateVolumeRequest(LogicalInstance li, CloudTagList tags, Integer size, String snapshotId, String kmsKeyId) {
        // Every volume is placed in the network's availability zone. Attaching it later needs the
        // volume and the instance to be in the same zone.
        CreateVolumeRequest.Builder cvr = CreateVolumeRequest.builder()
            .availabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
            .volumeType(li.getDataVolumeType())
            .tagSpecifications(AWSUtils.getTagsWithName(ResourceType.VOLUME, "Datadir for " + li.getLabel() + " (DSS managed by FM)", tags));

        if (size != null) {
            cvr.size(size);
        }

        if (snapshotId != null) {
            cvr.snapshotId(snapshotId);
        }

        // IOPS is sent for every volume type except gp2 when a value is set. For gp2 the value is
        // dropped even if configured.
        if(!li.getDataVolumeType().equals("gp2") && li.getDataVolumeIOPS()!=null) {
            cvr.iops(li.getDataVolumeIOPS());
        }

        // Throughput is only sent for gp3, and only when configured.
        if ("gp3".equals(li.getDataVolumeType()) && li.getDataVolumeThroughput() != null) {
            cvr.throughput(li.getDataVolumeThroughput());
        }

        // Encryption follows the instance flag alone. A null key id leaves the field unset, and
        // EC2 then uses the account's default EBS key.
        if (li.getEncryptDataVolume()) {
            cvr.encrypted(true);
            cvr.kmsKeyId(kmsKeyId);
        }
        return cvr.build();
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        // The region chooses the AMI recorded in the creation state. The volume itself is placed
        // by availability zone.
        String region = li.getVirtualNetwork().getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));

        CreateVolumeResponse result = ec2.createVolume(buildCreateVolumeRequest(
            li,
            tagService.getCloudApplicableTags(li),
            li.getDataVolumeSizeGB(),
            null,
            li.getDataVolumeEncryptionKey()));

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // An image id missing from the settings yields null, and the AMI lookup below then throws
        // a NullPointerException after the volume already exists in EC2.
        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        // Captures the instance's settings at the moment the volume is made; the AMI id is added
        // to that capture.
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        pics.setAwsAMIId(instanceImage.getAMIIdForRegion(region));

        PhysicalDataVolume pdv = createPhysicalDataVolume(li, result, pics);
        // The state row is persisted together with the volume row that points to it, in the same
        // transaction.
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);
        return pdv;
    }

    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        // Only one snapshot id is requested, so the first result is the one asked for.
        Snapshot snapshot = ec2.describeSnapshots(DescribeSnapshotsRequest.builder().snapshotIds(externalSnapshotId).build()).snapshots().get(0);
        // Checked before any volume is created, so a mismatch leaves nothing behind in EC2.
        if (snapshot.encrypted() && !li.getEncryptDataVolume()) {
            throw new IllegalStateException("If the source snapshot is encrypted, the resulting data volume must be encrypted");
        }
        // Force to match snapshot size
        li.setDataVolumeSizeGB(snapshot.volumeSize());
        String dataVolumeKey = li.getDataVolumeEncryptionKey();
        // For an encrypted snapshot with no configured key, the account's default EBS key is
        // fetched explicitly. When the snapshot is not encrypted, a null key is left as it is.
        if (snapshot.encrypted() && dataVolumeKey == null) {
            dataVolumeKey = ec2.getEbsDefaultKmsKeyId(GetEbsDefaultKmsKeyIdRequest.builder().build()).kmsKeyId();
        }
        
        // note: forwarding externalSnapshotId as physical snapshot ID argument only for correct tag enrichment.
        CreateVolumeResponse response = ec2.createVolume(buildCreateVolumeRequest(
            li,
            tagService.getCloudApplicableTags(li, Optional.empty(), Optional.of(externalSnapshotId)),
            null,
            externalSnapshotId,
            dataVolumeKey));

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
        String region = li.getVirtualNetwork().getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        // The FM id is used for the row lookup and for tagging, while EC2 receives the EBS id
        // stored in the row.
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        // note: forwarding dvs.getId() as physical snapshot ID argument only for correct tag enrichment.
        CreateVolumeResponse response = ec2.createVolume(buildCreateVolumeRequest(
            li,
            tagService.getCloudApplicableTags(li, Optional.empty(), Optional.of(dvs.getId())),
            null,
            dvs.getAwsSnapshotId(),
            li.getDataVolumeEncryptionKey()));

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        // Same persistence order as the blank-volume path: the state snapshot first, then the
        // volume row that refers to it.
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
        // No volume row means there is nothing to snapshot; this throws before any client is
        // built.
        if (pdv == null) {
            throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());
        }

        // Create EBS Snapshot request
        long now = System.currentTimeMillis();
        // The single timestamp taken just above is used both in the description and as the row's
        // creation date, so the two always match.
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        // Example description: snapshot type aside, an instance li-1 with description nightly
        // gives fm-snap-li-1-nightly- followed by the file-friendly local time.
        CreateSnapshotResponse csr;
        try {
            csr = ec2.createSnapshot(CreateSnapshotRequest.builder()
                .description(String.format("fm-snap-%s-%s-%s", li.getId(), description, DKUDateUtils.isoFormatFileFriendlyLocal(now)))
                .volumeId(pdv.getAwsEBSId())
                .tagSpecifications(AWSUtils.getTagsWithName(ResourceType.SNAPSHOT, "Snapshot of " + li.getLabel() + " (DSS managed by FM)",
                    tagService.getSnapshotCloudApplicableTags(li, snapshotType, description, Optional.empty())))            
                .build());
        } catch (Ec2Exception e) {
            // A volume deleted outside FM surfaces as the typed VolumeNotFoundException carrying
            // the EBS id; any other EC2 error is rethrown unchanged.
            if (e.statusCode() == 400 && e.awsErrorDetails().errorCode().equals("InvalidVolume.NotFound")) {
                throw new VolumeNotFoundException(pdv.getAwsEBSId(), e);
            } else {
                throw e;
            }
        }

        // Create new Snapshot in DB
        DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        // Snapshot ids take a dvs- prefix and a generated suffix, and are separate from the EBS
        // snapshot id stored next.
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
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(logicalInstance.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        try {
            // Any error code other than InvalidSnapshot.NotFound propagates, for example a
            // snapshot still in use.
            ec2.deleteSnapshot(DeleteSnapshotRequest.builder().snapshotId(dataVolumeSnapshot.getAwsSnapshotId()).build());
        } catch (Ec2Exception e) {
            if (!e.awsErrorDetails().errorCode().equals("InvalidSnapshot.NotFound")) {
                throw e;
            } // otherwise swallow exception, this is OK, the snapshot has been removed from Amazon
        }
    }


    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(logicalInstance.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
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
    public int getDataVolumeSnapshotSizeGB(DataVolumeSnapshot dvs) {
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(dvs.getLogicalInstance().getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        Snapshot snapshot = ec2.describeSnapshots(DescribeSnapshotsRequest.builder()
            .snapshotIds(dvs.getAwsSnapshotId())
            .build()
        ).snapshots().get(0);
        // The snapshot's volume size may be absent, in which case 0 is reported.
        return Optional.ofNullable(snapshot.volumeSize()).orElse(0);
    }


    @Override
    public String createPhysicalInstance(LogicalInstance li, DKUtils.SmartLogTailBuilder smartLogTail) throws MessagingException, IOException {
        // Settings are read once and reused for the region and the user data.
        FMSettings settings = fmApp.getFMSettings();
        String region = li.getVirtualNetwork().getAwsRegionOrSettingsDefault(settings);
        // Building the user data first means an unsupported HTTPS strategy fails before anything
        // is launched.
        AWSInstanceUserDataFMInfo fmInfo = generateFMInfo(settings, li);
        String awsUserData = CloudInstanceServiceUtils.generateUserData(fmInfo);
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        // The data volume must have been created beforehand by one of the volume creation methods;
        // without it nothing is launched.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }

        // The image comes from the repository, and the AMI is chosen for the network's region
        // further down.
        InstanceImagesSettings.InstanceImage instanceImage = instanceImagesSettingsRepository.getAll().get(li.getImageId());

        logger.info("ASSIGN PUBLIC IP: " + li.getVirtualNetwork().isAwsAssignPublicIP());
        // One interface at device index 0 in the network's subnet carries the address, the
        // security groups and the public IP flag.
        InstanceNetworkInterfaceSpecification.Builder networkSpec = InstanceNetworkInterfaceSpecification.builder()
            .deviceIndex(0)
            .subnetId(li.getVirtualNetwork().getAwsSubnetId());

        // A fixed private IP is requested only when configured; otherwise EC2 picks one from the
        // subnet.
        if(StringUtils.isNotBlank(li.getAwsPrivateIP())) {
            networkSpec.privateIpAddress(li.getAwsPrivateIP());
        }
        String groups = li.getVirtualNetwork().getAwsSecurityGroups();
        if (StringUtils.isNotBlank(groups)) {
            // Split on commas and strip surrounding whitespace. "sg-a, sg-b" gives two groups.
            networkSpec.groups(Lists.newArrayList(StringUtils.stripAll(groups.split(","))));
        }

        // The property defaults to "true". Any value other than "true", ignoring case, keeps
        // IMDSv1 available.
        boolean requireIMDSv2 = Boolean.parseBoolean(fmApp.getProperty_IM("requireIMDSv2", "true"));
        // Whether an auto-assigned public address is attached follows the network flag. An elastic
        // IP is handled separately after boot.
        networkSpec.associatePublicIpAddress(li.getVirtualNetwork().isAwsAssignPublicIP());
        InstanceMetadataOptionsRequest metadataOptions = InstanceMetadataOptionsRequest.builder()
            // `required` only allows the IMDSv2 endpoint, `optional` also keeps the IMDSv1 endpoint.
            .httpTokens(requireIMDSv2 ? HttpTokensState.REQUIRED : HttpTokensState.OPTIONAL)
            .build();
        // Exactly one instance is requested, with the user data built above.
        RunInstancesRequest.Builder riq = RunInstancesRequest.builder()
            .metadataOptions(metadataOptions)
            .minCount(1)
            .maxCount(1)
            .networkInterfaces(networkSpec.build())
            .imageId(instanceImage.getAMIIdForRegion(region))
            .instanceType(li.getCloudInstanceType())
            .userData(awsUserData);
        // At launch the startup profile takes precedence over the runtime one.
        // configurePhysicalInstanceAfterStartupPhase later swaps in the runtime profile.
        if (StringUtils.isNotBlank(ist.getStartupInstanceProfileArn())) {
            riq.iamInstanceProfile(IamInstanceProfileSpecification.builder()
                .arn(ist.getStartupInstanceProfileArn())
                .build());
        } else if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn())) {
            riq.iamInstanceProfile(IamInstanceProfileSpecification.builder()
                .arn(ist.getRuntimeInstanceProfileArn())
                .build());
        }
        // The key pair is optional; a blank name launches without one.
        if (StringUtils.isNotBlank(ist.getAwsKeyPairName())) {
            riq.keyName(ist.getAwsKeyPairName());
        }

        // A root block device mapping is sent only when a root size is set. Otherwise the image's
        // own root volume settings apply.
        if(li.getRootVolumeSizeGB() != null) {
            // Example: 50 GB with no root type configured gives a 50 GB gp3 root volume, with IOPS
            // added only if set.
            EbsBlockDevice.Builder ebd = EbsBlockDevice.builder();
            ebd.volumeSize(li.getRootVolumeSizeGB());
            String rootVolumeType = StringUtils.defaultIfBlank(li.getAwsRootVolumeType(), "gp3");
            ebd.volumeType(rootVolumeType);
            // IOPS is passed only for io1 and gp3 root volumes.
            if (("io1".equals(rootVolumeType) || "gp3".equals(rootVolumeType)) && li.getAwsRootVolumeIOPS() != null) {
                ebd.iops(li.getAwsRootVolumeIOPS());
            }
            if (li.getEncryptDataVolume() && li.getEncryptRootVolume()) { // encrypting root volume requires data volume to be encrypted
                ebd.encrypted(true);
                ebd.kmsKeyId(li.getDataVolumeEncryptionKey());
            }
            // The data volume is attached separately at /dev/sdf after the instance is running.
            riq.blockDeviceMappings(BlockDeviceMapping.builder().deviceName("/dev/sda1").ebs(ebd.build()).build());
        }

        // Generated before launch so the same id appears in the cloud tags, the event log and the
        // database row.
        String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);

        // Wrapped in a HashMap because Map.of is immutable and the root volume entry may be added
        // below.
        Map<ResourceType, String> resourceTypesToTag = new HashMap<>(Map.of(
                ResourceType.INSTANCE, String.format("%s (DSS managed by FM)", li.getLabel()),
                ResourceType.NETWORK_INTERFACE, String.format("Network interface for %s (DSS managed by FM)", li.getLabel())));

        // Root volume tagging is on unless the skipRootVolumeTag property is "true".
        boolean skipRootVolumeTag = Boolean.parseBoolean(fmApp.getProperty_IM("skipRootVolumeTag", "false"));
        if (!skipRootVolumeTag) {
            resourceTypesToTag.put(ResourceType.VOLUME, String.format("Root volume for %s (DSS managed by FM)", li.getLabel()));
        }

        // Each entry becomes one TagSpecification combining the applicable tags for this physical
        // id with that resource's Name text.
        Collection<TagSpecification> tags =
            resourceTypesToTag.entrySet().stream().map(
                    resource -> AWSUtils.getTagsWithName(resource.getKey(), resource.getValue(), tagService.getCloudApplicableTags(li, physicalInstanceId)))
                .collect(Collectors.toList());
        riq.tagSpecifications(tags);

        // A failure to serialize the request for the log must not abort the launch.
        try {
            // JSON.prettyLog is given the builder itself, not the built request.
            logger.info("RIQ: " + JSON.prettyLog(riq));
        } catch (Exception e) {
            logger.info("Couldn't log request.", e);
        }

        // Logged before runInstances, so an attempt that EC2 rejects still leaves a started event
        // naming the physical id.
        eventsLogService.addEventASync_NT(li, null, "pi-creation-started", JF.obj()
            .with("physicalInstanceId", physicalInstanceId)
            .with("cloudInstanceType", li.getCloudInstanceType())
            .with("imageId", li.getImageId()));

        // The wrapper is kept for the snapshot tag diff at the end, and its client is reused for
        // every other call here.
        Ec2ClientWrapper ec2ClientWrapper = awsClientService.getEc2ClientWrapper(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, fmApp.getFMSettings()));
        Ec2Client ec2 = ec2ClientWrapper.getClient();

        // Actually create instance
        RunInstancesResponse rir = ec2.runInstances(riq.build());
        // minCount and maxCount are both 1, so exactly one instance is returned.
        String awsInstanceId = rir.instances().get(0).instanceId();
        // Only logged once EC2 has returned the instance id.
        eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started", JF.obj()
            .with("physicalInstanceId", physicalInstanceId)
            .with("ec2InstanceId", awsInstanceId));
        // Created outside the transaction so the same object can later be merged by
        // updateDnsRecords with its DNS names.
        PhysicalInstance pi = new PhysicalInstance();

        // Update DB state
        try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // A fresh state snapshot for the instance row, separate from the one stored with the
            // data volume.
            PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);

            pi.setId(physicalInstanceId);
            pi.setLogicalInstance(li);
            pi.setCreationState(pics);
            pi.setAwsEC2InstanceId(awsInstanceId);

            rwt.getThreadEM().persist(pics);
            rwt.getThreadEM().persist(pi);
            // Committed before waiting on the VM, so the EC2 id is in the database even if the
            // wait or any later step throws.
            rwt.commit();
        }

        logger.info("Waiting for instance to be running");
        // Blocks until EC2 reports the instance running; the volume is attached only after that.
        ec2.waiter().waitUntilInstanceRunning(DescribeInstancesRequest.builder().instanceIds(awsInstanceId).build());
        // Stays null if the describe returns nothing, in which case the data volume is tagged
        // without a restored-from snapshot.
        Volume dataVolume = null;
        // The description is used only to learn which snapshot the data volume came from, for
        // tagging. A missing volume is turned into an error that tells the user how to recover.
        try {
            DescribeVolumesResponse volumesResponse = ec2.describeVolumes(DescribeVolumesRequest.builder().volumeIds(pdv.getAwsEBSId()).build());
            List<Volume> matchingVolumes = volumesResponse.volumes();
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
        // The data volume goes to /dev/sdf. A failure here propagates even though the VM is
        // running and recorded.
        ec2.attachVolume(AttachVolumeRequest.builder()
            .device("/dev/sdf")
            .instanceId(awsInstanceId)
            .volumeId(pdv.getAwsEBSId())
            .build());
        // Reached only after the attach request is accepted.
        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached", JF.obj()
            .with("physicalInstanceId", physicalInstanceId)
            .with("ec2InstanceId", awsInstanceId));
        try {
            // A blank or absent snapshot id means the volume was not restored from a snapshot, and
            // no such tag is derived.
            Optional<String> restoredFromFMSnapshotIdOptional =
                (dataVolume != null && !StringUtils.isBlank(dataVolume.snapshotId())) ?
                    Optional.of(dataVolume.snapshotId()) :
                    Optional.empty();
            // CreateTags takes plain tags, so only the tag list of the built specification is used
            // and the resource is named through resources.
            ec2.createTags(CreateTagsRequest
                .builder()
                .tags(AWSUtils.getTagSpecification(ResourceType.VOLUME, tagService.getCloudApplicableTags(li, Optional.of(physicalInstanceId), restoredFromFMSnapshotIdOptional)).tags())
                .resources(pdv.getAwsEBSId())
                .build());
        } catch (Exception e) {
            // Unable to set tags on disk, we don't care that much
            logger.warnV(e, "Unable to update tags on data disk '%s' of instance '%s'. Skipping.", pdv.getAwsEBSId(), awsInstanceId);
        }

        logger.info("Assign elastic IP: " + li.isAwsAssignElasticIP());
        // The elastic IP is associated before updateDnsRecords, which describes the instance
        // again, so the public DNS record gets the elastic address rather than the one assigned at
        // launch.
        if (li.isAwsAssignElasticIP()) {
            ec2.associateAddress(AssociateAddressRequest.builder()
                .instanceId(awsInstanceId)
                .allocationId(li.getAwsElasticIPAllocationId())
                .build());
        }

        // Runs after the elastic IP step so DNS points at the final public address; it commits the
        // DNS names on pi in its own transaction.
        updateDnsRecords(ec2, awsInstanceId, pi);

        // Runs last and never throws, so tag drift on old snapshots cannot fail a launch that
        // already succeeded.
        updateSnapshotTags(li, ec2ClientWrapper, physicalInstanceId);

        // Callers get the FM id generated before launch, which is also the one in the tags and the
        // event log.
        return physicalInstanceId;
    }

    /**
     * Brings the tags of every recorded snapshot of this logical instance to the desired set by
     * diffing it against the existing tags. Tags compare by key and value, so a changed value
     * shows up in both sets. For example, existing {env=a, x=1} and desired {env=b, x=1} delete
     * env=a and create env=b. Deletes run before creates so the new value is not removed
     * afterwards. Snapshots with a blank AWS id are skipped, and any error is only logged, so this
     * never fails instance creation.
     */
    private void updateSnapshotTags(LogicalInstance li, Ec2ClientWrapper ec2ClientWrapper, String physicalInstanceId) {
        try {
            // Reads every snapshot row of this logical instance; a null or empty result only logs
            // at debug level.
            List<DataVolumeSnapshot> snapshots = dbService.listResults(DataVolumeSnapshot.class,
                    "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1", li);
            if (snapshots != null && !snapshots.isEmpty()) {
                snapshots
                        .stream()
                        .filter(snapshot -> StringUtils.isNotBlank(snapshot.getAwsSnapshotId()))
                        .forEach(snapshot -> {
                            // Only snapshots with a non-blank EBS id reach this point; each gets
                            // its own describe, delete and create calls.
                            String snapshotId = snapshot.getAwsSnapshotId();
                            // Existing tag descriptions are rebuilt as plain key and value tags so
                            // both sets hold the same type and can be compared.
                            Set<Tag> existingTags = ec2ClientWrapper
                                    .describeTags(snapshotId)
                                    .tags()
                                    .stream()
                                    .map(tagDescription -> Tag.builder().key(tagDescription.key()).value(tagDescription.value()).build())
                                    .collect(Collectors.toSet());
                            Set<Tag> desiredTags = AWSUtils.getTags(tagService.getSnapshotCloudApplicableTags(li, physicalInstanceId, snapshot.getSnapshotType(), snapshot.getDescription(), Optional.of("Name")));
                            Set<Tag> tagsToDelete = existingTags
                                    .stream()
                                    .filter(tag -> !desiredTags.contains(tag))
                                    .collect(Collectors.toSet());
                            Set<Tag> tagsToCreate = desiredTags
                                    .stream()
                                    .filter(tag -> !existingTags.contains(tag))
                                    .collect(Collectors.toSet());

                            // Both calls run for every snapshot even when a set is empty; a
                            // failure on one snapshot stops the loop and is caught below.
                            ec2ClientWrapper.deleteTags(snapshotId, tagsToDelete);
                            ec2ClientWrapper.createTags(snapshotId, tagsToCreate);
                        });
            } else {
                logger.debugV("The instance '%s' has no linked snapshots, or none was found", li.getLabel());
            }

        } catch (Exception e) {
            // Catching everything here keeps a tag sync problem from failing a launch that has
            // already finished.
            logger.warnV(e, "Error updating tags for snapshots of instance '%s'", li.getLabel());
        }
    }


    /**
     * 60,000 ms, the wait after an IncorrectModificationState error before growth is tried again.
     */
    public static final long AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS = 60 * 1000L; //every minute
    /**
     * 21,600,000 ms, the wait after a VolumeModificationRateExceeded error.
     */
    public static final long AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS = 6 * 60 * 60 * 1000L; //every 6 hours

    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        // Assumes the instance has a volume row; there is no null check here.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        boolean growthSuccessful = false;

        // Time since the last growth state change. With the zero timestamp set at volume creation
        // this equals the current epoch time, so both delays have long expired.
        long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
        // OK always proceeds. Example: a rate limit recorded five hours ago gives a dslc of about
        // 18,000,000 ms, below 21,600,000, so growth is skipped and false is returned.
        if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK ||
            (AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) ||
            (AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT)) {

            Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));

            // The transaction wraps the EC2 call so that success and both recorded failure states
            // are persisted by the same commit.
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {

                // Calculate new size
                int currentSize = li.getDataVolumeSizeGB();
                // Example: factor 1.0 on 100 GB gives 100, which is not larger than the current
                // size, so the next step bumps it to 101.
                int newSize = (int) Math.ceil(growthFactor * currentSize);
                if (newSize <= currentSize) {
                    newSize = currentSize+1; // ensure at least 1 GB growth
                }
                // Cap at the maximum data volume size
                if (li.getDataVolumeSizeMaxGB() < newSize) {
                    // Example: 950 GB with a factor of 1.2 gives 1140, which is capped to a 1000
                    // GB maximum.
                    newSize = li.getDataVolumeSizeMaxGB();
                }

                try {
                    // The new size is requested but not awaited; EC2 continues the resize in the
                    // background.
                    ec2.modifyVolume(ModifyVolumeRequest.builder().size(newSize).volumeId(pdv.getAwsEBSId()).build());
                    pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
                    pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());

                    // Update physical size in application DB
                    li.setDataVolumeSizeGB(newSize);
                    growthSuccessful = true;
                } catch (Ec2Exception e) {
                    logger.warn("EBS Volume cannot be grown", e);
                    // This code means a previous modification is still being applied, so the retry
                    // waits for the one-minute delay.
                    if (e.awsErrorDetails().errorCode().equals("IncorrectModificationState")) {
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else if (e.awsErrorDetails().errorCode().equals("VolumeModificationRateExceeded")) {
                        // This code triggers the six-hour wait before the next attempt.
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else throw e;
                }


            // Reached both on success and on the two recorded error codes, so the new growth state
            // and timestamp are saved either way.
            rwt.getThreadEM().persist(pdv);
            // The instance is persisted too, because a successful growth changed its recorded
            // size.
            rwt.getThreadEM().persist(li);
                rwt.commit();
            }
        } else {
            logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
        }
        return growthSuccessful;
    }

    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance pi) {
        logger.info("Instance is starting up, switching the role if needed");
        InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
        // Only the startup ARN being non-blank drives the switch; the runtime ARN only decides
        // whether an existing association is removed first.
        boolean instanceHasStartupRole = StringUtils.isNotBlank(ist.getStartupInstanceProfileArn());
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));

        DescribeIamInstanceProfileAssociationsResponse describer = ec2.describeIamInstanceProfileAssociations(
            DescribeIamInstanceProfileAssociationsRequest.builder().filters(Filter.builder().name("instance-id").values(pi.getAwsEC2InstanceId()).build()).build());

        if (instanceHasStartupRole) {
            logger.info("Instance has a startup role " + ist.getStartupInstanceProfileArn() + ", need to associate it to the VM");
            // When a runtime profile is configured, whatever is currently attached (normally the
            // runtime profile) is removed first, because EC2 allows one profile association per
            // instance. Only the first association listed is removed.
            if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn()) && !describer.iamInstanceProfileAssociations().isEmpty()) {
                logger.info("Instance has a runtime role " + ist.getRuntimeInstanceProfileArn() + ", disassociating runtime one first");
                String associationId = describer.iamInstanceProfileAssociations().get(0).associationId();
                String oldARN =  describer.iamInstanceProfileAssociations().get(0).iamInstanceProfile().arn();
                logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);
                ec2.disassociateIamInstanceProfile(DisassociateIamInstanceProfileRequest.builder()
                    .associationId(associationId)
                    .build());
            }

            // Read from the list described before any disassociation, which is correct here
            // because this branch is only possible when no runtime ARN is set and nothing was
            // removed. Example: startup A, no runtime, A attached from launch gives no change.
            // Startup A, runtime B, B attached removes B and associates A.
            boolean startupAlreadyAssociated = StringUtils.isBlank(ist.getRuntimeInstanceProfileArn())
                && describer.iamInstanceProfileAssociations().stream()
                    .anyMatch((IamInstanceProfileAssociation a) -> ist.getStartupInstanceProfileArn().equals(a.iamInstanceProfile().arn()));
            if (startupAlreadyAssociated) {
                logger.info("Startup profile ARN " + ist.getStartupInstanceProfileArn() + " is already associated, not reassociating");
            } else {
                logger.info("Associating startup profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn());
                ec2.associateIamInstanceProfile(AssociateIamInstanceProfileRequest.builder()
                    .iamInstanceProfile(IamInstanceProfileSpecification.builder().arn(pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn()).build())
                    .instanceId(pi.getAwsEC2InstanceId())
                    .build());
            }
        }
    }

    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        logger.info("Instance has finished startup, switching the role if needed");
        InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
        boolean instanceHasRuntimeRole = StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn());
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));

        DescribeIamInstanceProfileAssociationsResponse describer = ec2.describeIamInstanceProfileAssociations(
            DescribeIamInstanceProfileAssociationsRequest.builder().filters(Filter.builder().name("instance-id").values(pi.getAwsEC2InstanceId()).build()).build());

        boolean skipReassociation = false;
        // Only the first association listed is inspected and, if needed, removed.
        if (!describer.iamInstanceProfileAssociations().isEmpty()) {
            String associationId = describer.iamInstanceProfileAssociations().get(0).associationId();
            String oldARN = describer.iamInstanceProfileAssociations().get(0).iamInstanceProfile().arn();
            logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);

            boolean disassociate = false;
            if (!instanceHasRuntimeRole) {
                logger.info("Instance has no runtime ARN profile, disassociating");
                disassociate=true;
            } else if (instanceHasRuntimeRole && !oldARN.equals(ist.getRuntimeInstanceProfileArn())) {
                logger.info("Instance has different runtime profile ARN " + ist.getRuntimeInstanceProfileArn() + " than current one, disassociating current one");
                disassociate=true;
            } else if (instanceHasRuntimeRole) {
                logger.info("Instance has same runtime role as current one, not disassociating (and thus not reassociating)");
                skipReassociation=true;
            }
            if(disassociate) {
                ec2.disassociateIamInstanceProfile(DisassociateIamInstanceProfileRequest.builder()
                    .associationId(associationId)
                    .build());
            }
        }

        // Runs when no association existed or the old one was just removed.
        if (instanceHasRuntimeRole && !skipReassociation) {
            logger.info("Associating runtime profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn());
            ec2.associateIamInstanceProfile(AssociateIamInstanceProfileRequest.builder()
                .iamInstanceProfile(IamInstanceProfileSpecification.builder().arn(pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn()).build())
                .instanceId(pi.getAwsEC2InstanceId())
                .build());
        }
    }

    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        try {
            // The account is built once because the DNS cleanup below needs it as well as the
            // client.
            AWSClientService.Account account = AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe());
            Ec2Client ec2 = awsClientService.getEC2Client(account);
            logger.infoV("Requesting termination of instance li=%s pi=%s aws=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
            ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
            logger.infoV("waiting for termination of instance li=%s pi=%s aws=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
            ec2.waiter().waitUntilInstanceTerminated(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
            // Records are removed by the instance label in each zone the resolver returns for the
            // network.
            awsdnsZoneResolverService.getDnsZones(pi.getLogicalInstance().getVirtualNetwork()).asList()
                .forEach(zoneId -> awsdnsService.removeDNSRecords(account, zoneId, pi.getLogicalInstance().getLabel(), DNSService.RecordType.A, true));
        } catch (Ec2Exception e) {
            // API error "The instance 'x' may not be terminated" is used for instances with protection
            String errorMessage = e.awsErrorDetails().errorMessage();
            // Only a message containing both the refusal phrase and one of the two protection
            // flags becomes TerminationProtectionException; every other EC2 error is rethrown.
            if (errorMessage.contains("may not be terminated") && (
              errorMessage.contains("disableApiTermination") ||
              e.awsErrorDetails().errorMessage().contains("disableApiStop"))
            ) {
                throw new TerminationProtectionException(e);
            }
            throw e;
        }
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        String awsEC2InstanceId = pi.getAwsEC2InstanceId();

        logger.infoV("Requesting start of instance li=%s pi=%s aws=%s", pi.getId(), li.getId(), awsEC2InstanceId);
        ec2.startInstances(StartInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());

        logger.infoV("Waiting for start of instance li=%s pi=%s aws=%s to complete", pi.getId(), li.getId(), awsEC2InstanceId);
        // Waiting first matters because updateDnsRecords reads the addresses of the running
        // instance.
        ec2.waiter().waitUntilInstanceRunning(DescribeInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());

        if (!li.isAwsAssignElasticIP()) {
            updateDnsRecords(ec2, awsEC2InstanceId, pi);
        }
    }

    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        // Stops the VM and blocks until EC2 reports it stopped. DNS records are left untouched.
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
        logger.infoV("Requesting stop of instance li=%s pi=%s aws=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.stopInstances(StopInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
        logger.infoV("waiting for stop of instance li=%s pi=%s aws=%s to complete", pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.waiter().waitUntilInstanceStopped(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(li.getVirtualNetwork(), cryptoService, FMApp.getFMSettingsUnsafe()));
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
                .<PhysicalInstanceCloudState>flatMap(e -> getPhysicalInstancesCloudState(e.getKey(), e.getValue()).stream())
                .collect(Collectors.toList());
    }

    /**
     * Describes all instances of one virtual network in a single call. If that call fails, each
     * instance is described on its own, so one unknown id does not hide the state of the others.
     * Instances that are never returned keep the state built from their PhysicalInstance. When two
     * physical instances share an EC2 id, only the last one ends up in the map.
     */
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(VirtualNetwork virtualNetwork, Collection<PhysicalInstance> piList) {
        Ec2ClientWrapper ec2ClientWrapper = awsClientService.getEc2ClientWrapper(AWSUtils.buildAWSAccount(virtualNetwork, cryptoService, fmApp.getFMSettings()));

        Map<String, PhysicalInstanceCloudState> cloudStateMap = new HashMap<>();
        for (PhysicalInstance pi : piList) {
            // Every requested instance starts with a default state, so it is still returned when
            // EC2 says nothing about it.
            cloudStateMap.put(pi.getAwsEC2InstanceId(), new PhysicalInstanceCloudState(pi));
        }
        try {
            // One batched describe of all ids first; a single unknown id can make EC2 reject the
            // whole call.
            updatePhysicalInstanceCloudState(ec2ClientWrapper, cloudStateMap, cloudStateMap.keySet());
        } catch(Ec2Exception e) {
           logger.warn("Failed to describe instances, one of them is probably not available", e);
           // The fallback describes ids one by one; a failing id is logged and keeps its default
           // state.
           for(String instanceId: cloudStateMap.keySet()) {
               try{
                  updatePhysicalInstanceCloudState(ec2ClientWrapper, cloudStateMap, Set.of(instanceId));
               } catch(Ec2Exception e2) {
                  logger.warn("Failed to describe instance " +  instanceId + ", it is probably not available", e2);
               }
           }
        }
        return cloudStateMap.values();
    }

    /**
     * Only ever sets the flags to true. Instances absent from the response are left untouched, and
     * returned instances not in the map are logged and ignored.
     */
    private void updatePhysicalInstanceCloudState(Ec2ClientWrapper ec2ClientWrapper, Map<String, PhysicalInstanceCloudState> cloudStateMap, Set<String> instanceIds) {
        // The whole id set goes into one request, and the answer is grouped into reservations that
        // may each hold several instances.
        DescribeInstancesResponse describeResult = ec2ClientWrapper.describeInstances(instanceIds);

        for (Reservation reservation : describeResult.reservations()) {
            for (Instance ec2Instance : reservation.instances()) {
                PhysicalInstanceCloudState state = cloudStateMap.get(ec2Instance.instanceId());
                if (state == null) {
                    logger.warn("Received instance state about a non-requested instance: " + ec2Instance.instanceId());
                    continue;
                }
                state.cloudMachineExists = true;
                // Only RUNNING counts as up; pending, stopping and stopped leave the flag false.
                if (ec2Instance.state().name() == InstanceStateName.RUNNING) {
                    state.cloudMachineIsUp = true;
                }
            }
        }
    }


    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        String region = pi.getLogicalInstance().getVirtualNetwork().getAwsRegionOrSettingsDefault(FMApp.getFMSettingsUnsafe());
        Ec2Client ec2 = awsClientService.getEC2Client(AWSUtils.buildAWSAccount(pi.getLogicalInstance().getVirtualNetwork(), cryptoService, fmApp.getFMSettings()));

        // Get machine status
        try {
            DescribeInstancesResponse described = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(pi.getAwsEC2InstanceId()).build());
            List<Reservation> reservations = described.reservations();
            // An empty reservation list is treated as a machine that no longer exists.
            if (reservations.isEmpty()) {
                status.cloudMachineExists = false;
            } else {
                status.cloudMachineExists = true;
                // Only one id was requested, so the first instance of the first reservation is the
                // one asked for.
                Instance instance = reservations.get(0).instances().get(0);

                // Set cloud specific fields
                if (instance.state().name() == InstanceStateName.RUNNING) {
                    status.cloudMachineIsUp = true;
                } else {
                    if (instance.state().name() == InstanceStateName.STOPPING) {
                        // Stopping is flagged as a transition, but it still gets the fatal
                        // not-deployed message like every other non-running state.
                        status.cloudInTransition = true;
                    }
                    status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED,"EC2 machine is not RUNNING: it is '%s'", instance.state().name());
                }
                status.awsRegionId = region;
                status.awsInstanceId = instance.instanceId();
                status.privateIP = instance.privateIpAddress();
                status.publicIP = instance.publicIpAddress();
            }
            // Set only when the describe succeeded; on failure the external URL stays unset and
            // the public URL is computed instead.
            status.externalURL = pi.getLogicalInstance().getExternalURL();
        } catch(Ec2Exception e) {
            logger.warn("Failed to describe instance, it's probably not available", e);
            status.cloudMachineExists = false;
            status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED,"Failed to get the status of the EC2 machine: %s", ExceptionUtils.getMessageWithCauses(e));
        }

        VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();
        // DNS names come from the database, not from EC2, so they are reported even when the
        // describe failed.
        status.privateDNS = pi.getPrivateDnsName();
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        status.publicDNS = pi.getPublicDnsName();
        // A configured external URL takes precedence over the computed public one.
        if (StringUtils.isBlank(status.externalURL)) {
            status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
        } else {
            status.publicURL = status.externalURL;
        }

        // The warning shows only while less than a minute has passed since the volume entered the
        // optimizing state.
        if(pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) {
            // Example: entering the optimizing state 20 s ago leaves 60,000 - 20,000 = 40,000 ms,
            // so the warning is shown.
            long remainingTimeMillis = AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
            if(0 < remainingTimeMillis) {
                status.statusMessages.withWarning(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW, "EBS volume cannot be grown in OPTIMIZING state.");
            }
        } else if(pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT) {
            long remainingTimeMillis = AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
            if(0 < remainingTimeMillis) {
                // Example: a rate limit hit 2h30m ago leaves 21,600,000 - 9,000,000 = 12,600,000
                // ms, shown as 3 hour(s) and 30 minute(s).
                long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis);
                // Hours are removed before converting, so the minutes stay below 60.
                long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis - (3600L * 1000 * remainingHours));
                status.statusMessages.withWarningV(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW, "EBS volume exceeded the growth rate limit. Remaining time before next growth: %d hour(s) and %d minute(s)",
                  remainingHours,  remainingMinutes);
            }
        }
    }

    /**
     * Prefers the DNS name over the IP and returns null when both are null. The scheme is http
     * only when the network has no HTTPS strategy, and a DNS name ending in a dot loses that dot.
     */
    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        final String prefix = (virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE) ? "http://" : "https://";
        if (dnsName != null) {
            return Strings.CS.removeEnd(prefix + dnsName, ".");
        } else if (ip != null) {
            return prefix + ip;
        } else {
            return null;
        }
    }

    /**
     * Describes the instance again to read its current addresses. It adds a public record only
     * when the instance has a public IP and the network has a public zone, and a private record
     * only when a private zone exists. The resulting names are merged into pi and committed.
     */
    public void updateDnsRecords(Ec2Client ec2, String awsEC2InstanceId, PhysicalInstance pi) {

        LogicalInstance li = pi.getLogicalInstance();
        DescribeInstancesResponse described = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(awsEC2InstanceId).build());
        // Assumes the instance is found; an empty reservation list would throw here, before any
        // record is written.
        Instance instance = described.reservations().get(0).instances().get(0);

        VirtualNetwork virtualNetwork = li.getVirtualNetwork();
        AWSClientService.Account account = AWSUtils.buildAWSAccount(virtualNetwork, cryptoService, fmApp.getFMSettings());
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // With no public IP, or no public zone for the network, no public record is written
            // and the stored public name is left as it was.
            Optional.ofNullable(instance.publicIpAddress())
                .ifPresent(publicIp -> awsdnsZoneResolverService.getPublicDnsZoneId(virtualNetwork).ifPresent(dnsZone -> {
                    PhysicalDNSRecord physicalDNSRecord = awsdnsService.addDNSRecord(account, dnsZone, DNSService.ZoneType.PUBLIC, li.getLabel(), publicIp);
                    pi.setPublicDnsName(physicalDNSRecord.getName());
                }));
            awsdnsZoneResolverService.getPrivateDnsZoneId(virtualNetwork).ifPresent(dnsZone -> {
                // The private record uses the current private address and is written whenever a
                // private zone exists.
                PhysicalDNSRecord physicalDNSRecord = awsdnsService.addDNSRecord(account, dnsZone, DNSService.ZoneType.PRIVATE, li.getLabel(), instance.privateIpAddress());
                pi.setPrivateDnsName(physicalDNSRecord.getName());
            });
            // merge is needed because pi is not managed by this transaction, as in
            // createPhysicalInstance where it was persisted in an earlier one.
            rwt.getThreadEM().merge(pi);
            rwt.commit();
        }
    }

    /**
     * Static and shared by every instance of the service; it is initialized with the class, before
     * any method that logs can run.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.instances");

}
