/*
 * Implements the AWS side of the cloud instance service: it creates, snapshots, deletes and grows
 * EBS data volumes, launches EC2 instances with generated user data, swaps IAM instance profiles
 * around the startup phase, and starts, stops, reboots and terminates instances while reporting
 * their state. The volume-creation methods persist a PhysicalInstanceCreationState and a
 * PhysicalDataVolume in the caller's transaction. createPhysicalInstance commits its own
 * transaction and then attaches that already existing volume, so a volume must be created before
 * the instance. Route53 A records are upserted after launch, and on start when no elastic IP is
 * used; the resulting names are stored on the PhysicalInstance and later turned into URLs by the
 * status method. The growth state kept on the volume record is shared by two methods:
 * growPhysicalDataVolume uses it to back off after AWS refusals, and
 * fillPhysicalStatusWithCloudSpecificData turns it into warnings.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.AmazonEC2;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Address;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AssociateAddressRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AssociateIamInstanceProfileRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.CreateVolumeResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeAddressesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeIamInstanceProfileAssociationsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeIamInstanceProfileAssociationsResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.DisassociateIamInstanceProfileRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Filter;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.GetEbsDefaultKmsKeyIdRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.HttpTokensState;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.IamInstanceProfileAssociation;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.IamInstanceProfileSpecification;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Instance;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.InstanceMetadataOptionsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.InstanceNetworkInterfaceSpecification;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.InstanceStateName;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.ModifyVolumeRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Reservation;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.RunInstancesResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Snapshot;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.TagSpecification;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.ec2.model.Volume;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.AmazonRoute53;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.Change;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.ChangeAction;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.ChangeBatch;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.ChangeResourceRecordSetsRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.GetHostedZoneRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.GetHostedZoneResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.RRType;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.ResourceRecord;
import com.daltetra.dss.shadelib.com.amazonaws.services.route53.model.ResourceRecordSet;
import com.daltetra.dss.shadelib.com.amazonaws.waiters.WaiterParameters;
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
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.utils.DnsUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every public method gets an EC2 client for the tenant that owns the instance from
 * AWSClientService. Nothing is cached between calls, so each call reflects the current AWS and
 * database state.
 */
public class AWSCloudInstanceService implements CloudInstanceServiceInterface {

    /**
     * Supplies the per-tenant EC2 and Route53 clients, plus a separate Route53 client used for the
     * FM-managed DNS zone.
     */
    @Autowired
    private AWSClientService awsClientService;

    /**
     * Used both for plain reads through the thread entity manager and for opening the read-write
     * transactions that this class commits itself.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Builds the creation-state snapshot that is persisted next to each new data volume and
     * physical instance.
     */
    @Autowired
    private InstancesCRUDService instancesService;

    /**
     * Receives the milestone events of instance creation, which are written asynchronously.
     */
    @Autowired
    private InstancesEventLogService eventsLogService;

    /**
     * After an IncorrectModificationState refusal, growPhysicalDataVolume waits longer than this
     * before trying again. The status warning is shown only for the same window.
     */
    public static final long AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS = 1 * 60 * 1000L; // one minute
    /**
     * The back-off used after a VolumeModificationRateExceeded refusal, in both the growth gate
     * and the status countdown.
     */
    public static final long AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS = 6 * 60 * 60 * 1000L; // six hours

    /**
     * Adds the AWS-only fields to the common user-data payload. generateFMInfo fills them and
     * CloudInstanceServiceUtils.generateUserData turns the whole object into the EC2 user data
     * string.
     */
    static class AWSInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {
        /**
         * Filled only for the CUSTOM_CERTIFICATE HTTPS strategy and left null otherwise.
         */
        String sslCertificateAwsSecretName;
        InstanceSettingsTemplate.DaltetraAWSAPIAccessMode daltetraAwsAPIAccessMode;
        /**
         * Set only when the API access mode is KEYPAIR.
         */
        InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode daltetraAwsKeypairStorageMode;
        String daltetraAwsAccessKeyId;
        /**
         * Filled together with the access key id, and only for the AWS_SECRETS_MANAGER storage
         * mode. Other storage modes leave both null.
         */
        String daltetraAwsSecretKeyAwsSecretName;
        boolean restrictAwsMetadataServerAccess;
    }

    /**
     * Fills the base payload first, then adds the certificate data chosen by the virtual network's
     * HTTPS strategy, then adds the API access settings taken from the instance settings template.
     * createPhysicalInstance calls this before any EC2 call, so the NotImplementedException for
     * AWS_ACM_PCA stops the creation before an instance exists.
     */
    private AWSInstanceUserDataFMInfo generateFMInfo(FMSettings settings, LogicalInstance li) {
        AWSInstanceUserDataFMInfo fmInfo = new AWSInstanceUserDataFMInfo();

        CloudInstanceServiceUtils.fillFMInfo(fmInfo, settings, li);

        // Certificate domain names are collected only for self-signed and Let's Encrypt
        // certificates. CUSTOM_CERTIFICATE instead passes the PEM or the secret name, and any
        // other strategy adds nothing.
        switch (li.getVirtualNetwork().getHttpsStrategy()) {
            case SELF_SIGNED:
            case LETSENCRYPT: {

                switch (li.getVirtualNetwork().getDnsStrategy()) {
                    case VN_SPECIFIC_CLOUD_DNS_SERVICE: {
                        // For a customer-owned Route53 setup, only the public zone contributes a
                        // name. If no public zone id is set, no DNS-derived name is added.
                        AmazonRoute53 r53Client = awsClientService.getCustomerRoute53Client(li.getTenant());
                        if (StringUtils.isNotBlank(li.getVirtualNetwork().getAwsRoute53PublicIPZoneId())) {
                            String zoneId = li.getVirtualNetwork().getAwsRoute53PublicIPZoneId();
                            String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                            fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), zoneName));
                        }
                        break;
                    }
                    case FM_MANAGED_CLOUD_DNS_SERVICE: {
                        // The managed zone lives in the account reached by getFMRoute53Client.
                        // updateDnsRecords uses the same label, subzone and zone inputs, so the
                        // certificate name matches the record written there.
                        AmazonRoute53 r53Client = awsClientService.getFMRoute53Client();
                        String zoneId = li.getTenant().getAwsRoute53ManagedZoneId();
                        String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                        // The subzone is the tenant id with dashes removed and lower-cased with
                        // the English locale. For example, "Ab-12-Cd" becomes "ab12cd".
                        String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                        fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), subzone, zoneName));
                        break;
                    }
                    default:
                        break;
                }

                // Extra names are stored as a JSON string array, such as
                // ["a.example.com","b.example.com"], and are appended after the DNS-derived name.
                if (StringUtils.isNotBlank(li.getAdditionalDomainNamesForCertificate())) {
                    JSON.StringList additionalDomainNames = JSON.parse(li.getAdditionalDomainNamesForCertificate(), JSON.StringList.class);
                    fmInfo.domainNamesForCertificate.addAll(additionalDomainNames);
                }

                // Boolean.parseBoolean gives true only for "true" in any letter case, so an unset
                // or misspelled variable means false.
                fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
                fmInfo.contactMail = li.getVirtualNetwork().getContactMail();

                break;
            }
            case CUSTOM_CERTIFICATE:
                // Custom certificates carry the storage mode and both the PEM and the secret name,
                // whichever of them is set.
                fmInfo.sslCertificateKeyStorageMode = li.getSSLCertificateKeyStorageMode();
                fmInfo.sslCertificatePEM = li.getSslCertificatePEM();
                fmInfo.sslCertificateAwsSecretName = li.getSslCertificateAwsSecretName();
                break;
            case AWS_ACM_PCA:
                throw new NotImplementedException("AWS ACM PCA");
            default:
                break;
        }

        // The access mode is copied for every HTTPS strategy. The keypair storage details are
        // added only in KEYPAIR mode.
        fmInfo.daltetraAwsAPIAccessMode = li.getInstanceSettingsTemplate().getDaltetraAWSAPIAccessMode();
        if (fmInfo.daltetraAwsAPIAccessMode == InstanceSettingsTemplate.DaltetraAWSAPIAccessMode.KEYPAIR) {
            fmInfo.daltetraAwsKeypairStorageMode = li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode();
            // Only AWS_SECRETS_MANAGER passes the key id and the secret name. Every other storage
            // mode leaves both fields null.
            switch (li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode()) {
                case AWS_SECRETS_MANAGER:
                    fmInfo.daltetraAwsAccessKeyId = li.getInstanceSettingsTemplate().getDaltetraAwsAccessKeyId();
                    fmInfo.daltetraAwsSecretKeyAwsSecretName = li.getInstanceSettingsTemplate().getDaltetraAwsSecretAccessKeyAwsSecretName();
                    break;
                default:
                    break;
            }
        }

        fmInfo.restrictAwsMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAwsMetadataServerAccess();

        return fmInfo;
    }

    /**
     * Builds the database record for a freshly created EBS volume but does not persist it; callers
     * persist it together with its creation state. The id is "pdv-" followed by 8 generated
     * characters. The growth state starts at OK with a zero timestamp, so the first
     * growPhysicalDataVolume call passes its gate.
     */
    private PhysicalDataVolume createPhysicalDataVolume(LogicalInstance li, CreateVolumeResult result, PhysicalInstanceCreationState pics) {
        PhysicalDataVolume pdv = new PhysicalDataVolume();
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAwsEBSId(result.getVolume().getVolumeId());
        pdv.setCreationState(pics);
        pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
        pdv.setLastGrowthStateChangedTimestamp(0L);
        return pdv;
    }

    /**
     * Creates an empty EBS volume in the virtual network's availability zone; EBS attaches a
     * volume only to an instance in the same zone. The volume is created in EC2 first, and only
     * then are the records persisted in the caller's transaction, which the caller must commit.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
        CreateVolumeRequest cvr = new CreateVolumeRequest();

        cvr.withAvailabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
                .withSize(li.getDataVolumeSizeGB())
                .withVolumeType(li.getDataVolumeType())
                .withTagSpecifications(AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Volume, "Datadir for " + li.getLabel() + " (DSS managed by FM)", null));
        // Provisioned IOPS are sent only when a value is configured and the type is not gp2. For
        // example, gp3 with 4000 sends 4000, while gp2 with 4000 sends nothing.
        if (!li.getDataVolumeType().equals("gp2") && li.getDataVolumeIOPS() != null) {
            cvr.withIops(li.getDataVolumeIOPS());
        }
        // If no key is configured, the KMS key id stays null, and EC2 then encrypts the volume
        // with the account's default EBS key.
        if (li.getEncryptDataVolume()) {
            cvr.setEncrypted(true);
            cvr.setKmsKeyId(li.getDataVolumeEncryptionKey());
        }

        CreateVolumeResult result = ec2.createVolume(cvr);

        // The AMI id for the configured region is recorded on the creation state that the new
        // volume references.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
        PhysicalDataVolume pdv = createPhysicalDataVolume(li, result, pics);

        // Both entities are only persisted here; they become durable when the caller commits rwt.
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    /**
     * The snapshot id is a raw AWS id with no DataVolumeSnapshot row behind it. That is why the
     * snapshot is described first, to learn whether it is encrypted.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolumeFromExternalSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String externalSnapshotId) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());

        DescribeSnapshotsRequest dsr = new DescribeSnapshotsRequest().withSnapshotIds(Collections.singletonList(externalSnapshotId));
        // The first snapshot returned by the single-id query is taken as the source.
        Snapshot snapshot = ec2.describeSnapshots(dsr).getSnapshots().get(0);
        // The check runs before any volume is created, so a conflicting configuration leaves
        // nothing behind in AWS.
        if (snapshot.getEncrypted() && !li.getEncryptDataVolume()) {
            throw new IllegalStateException("If the source snapshot is encrypted, the resulting data volume must be encrypted");
        }

        CreateVolumeRequest cvr = new CreateVolumeRequest();
        // No size is passed, so EC2 sizes the new volume from the snapshot. The extra tag records
        // the source snapshot id.
        cvr.withAvailabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
                .withSnapshotId(externalSnapshotId)
                .withTagSpecifications(AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Volume, "Datadir for " + li.getLabel() + " (DSS managed by FM)", new CloudTagList().with("fm:restoredFromFMSnapshotId", externalSnapshotId)));
        if (li.getEncryptDataVolume()) {
            cvr.setEncrypted(true);
            String dataVolumeKey = li.getDataVolumeEncryptionKey();
            // if source snapshot is encrypted and no data volume key is configured for this instance, we need to use the default EBS key
            if (snapshot.getEncrypted() && dataVolumeKey == null) {
                // get the default EBS key of the AWS account
                String defaultKmsKeyID = ec2.getEbsDefaultKmsKeyId(new GetEbsDefaultKmsKeyIdRequest()).getKmsKeyId();
                cvr.setKmsKeyId(defaultKmsKeyID);
            } else {
                // Reached when a key is configured or the snapshot is unencrypted. In the second
                // case with no key, a null id lets EC2 pick the default key.
                cvr.setKmsKeyId(dataVolumeKey);
            }
        }

        CreateVolumeResult result = ec2.createVolume(cvr);

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
        PhysicalDataVolume pdv = createPhysicalDataVolume(li, result, pics);

        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    /**
     * Restores from a snapshot that is known to the database, looked up by its id such as "dvs-…".
     * The tag records this database id rather than the AWS snapshot id. This variant does no
     * encryption consistency check and no default-key lookup.
     */
    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
        // The lookup goes through the thread entity manager of dbService, not through rwt.
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        CreateVolumeRequest cvr = new CreateVolumeRequest();

        cvr.withAvailabilityZone(li.getVirtualNetwork().getAwsAvailabilityZone())
                .withSnapshotId(dvs.getAwsSnapshotId())
                .withTagSpecifications(AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Volume, "Datadir for " + li.getLabel() + " (DSS managed by FM)", new CloudTagList().with("fm:restoredFromFMSnapshotId", dvs.getId())));
        if (li.getEncryptDataVolume()) {
            cvr.setEncrypted(true);
            cvr.setKmsKeyId(li.getDataVolumeEncryptionKey());
        }

        CreateVolumeResult result = ec2.createVolume(cvr);

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        pics.setAwsAMIId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId));
        PhysicalDataVolume pdv = createPhysicalDataVolume(li, result, pics);

        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    /**
     * Starts an EBS snapshot of the instance's data volume and returns an unpersisted
     * DataVolumeSnapshot; the caller must persist it. A single timestamp feeds both the
     * description and the creation date, so the two always agree.
     */
    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, String snapshotType, String description) {
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null) {
            throw new IllegalStateException("No Physical Data Volume for instance: " + li.getId());
        }

        long now = System.currentTimeMillis();

        CreateSnapshotRequest csq = new CreateSnapshotRequest()
                .withDescription(String.format("fm-snap-%s-%s-%s", li.getId(), description, DKUDateUtils.isoFormatFileFriendlyLocal(now)))
                .withVolumeId(pdv.getAwsEBSId());
        csq.withTagSpecifications(AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Snapshot, "Snapshot of " + li.getLabel() + " (DSS managed by FM)", new CloudTagList().with("fm:snapshotType", snapshotType).with("fm:reasonForSnapshot", description)));
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
        CreateSnapshotResult csr;
        // A 400 response with InvalidVolume.NotFound becomes VolumeNotFoundException, so callers
        // can tell a vanished volume apart from other EC2 errors. All other errors are rethrown
        // unchanged.
        try {
            csr = ec2.createSnapshot(csq);
        } catch (AmazonEC2Exception e) {
            if (e.getStatusCode() == 400 && e.getErrorCode().equals("InvalidVolume.NotFound")) {
                throw new VolumeNotFoundException(csq.getVolumeId(), e);
            } else {
                throw e;
            }
        }

        DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        // The id is "dvs-" plus 12 generated characters. The stored AWS snapshot id is what later
        // restore and delete calls use. EC2 returns from createSnapshot while the snapshot is
        // still pending.
        dvs.setId("dvs-" + SecretKeyGenerator.generate(12));
        dvs.setLogicalInstance(li);
        dvs.setAwsSnapshotId(csr.getSnapshot().getSnapshotId());
        dvs.setCreationDate(now);
        dvs.setSnapshotType(snapshotType);
        dvs.setDescription(description);

        return dvs;
    }

    /**
     * Deletes only the AWS snapshot; the database row is left to the caller. Any EC2 error,
     * including not-found, propagates unchanged.
     */
    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
        DeleteSnapshotRequest dsr = new DeleteSnapshotRequest(dataVolumeSnapshot.getAwsSnapshotId());
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(logicalInstance.getTenant());
        ec2.deleteSnapshot(dsr);
    }


    /**
     * Deletes only the EBS volume, not its record. Not-found is translated into
     * VolumeNotFoundException, just as in snapshot creation.
     */
    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
        DeleteVolumeRequest dvr = new DeleteVolumeRequest(physicalDataVolume.getAwsEBSId());
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(logicalInstance.getTenant());
        try {
            ec2.deleteVolume(dvr);
        }  catch (AmazonEC2Exception e) {
            if (e.getStatusCode() == 400 && e.getErrorCode().equals("InvalidVolume.NotFound")) {
                throw new VolumeNotFoundException(dvr.getVolumeId(), e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Launches one EC2 instance and returns the generated physical instance id. The steps run in
     * order: build the user data, require the data volume, launch, commit the PhysicalInstance,
     * wait for the running state, tag the root volume, check that the data volume still exists,
     * attach it, associate the elastic IP, and write the DNS records. An exception after the
     * commit leaves the recorded instance running in EC2.
     */
    @Override
    public String createPhysicalInstance(LogicalInstance li)
            throws MessagingException, IOException {

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // This may throw for AWS_ACM_PCA before any AWS resource is touched.
        AWSInstanceUserDataFMInfo fmInfo = generateFMInfo(settings, li);
        String awsUserData = CloudInstanceServiceUtils.generateUserData(fmInfo);

        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();

        // The data volume must already exist, created by one of the volume-creation methods here.
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }

        InstanceImagesSettings.InstanceImage instanceImage = FMApp.getInstanceImagesSettings(settings.cloud).get(li.getImageId());

        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());

        logger.info("ASSIGN PUBLIC IP: " + li.getVirtualNetwork().isAwsAssignPublicIP());
        // The subnet, security groups and public IP flag go on the interface spec at device index
        // 0. EC2 does not accept them at request level when network interfaces are given.
        InstanceNetworkInterfaceSpecification networkSpec = new InstanceNetworkInterfaceSpecification();
        networkSpec.setDeviceIndex(0);
        networkSpec.setSubnetId(li.getVirtualNetwork().getAwsSubnetId());
        // With a blank value, EC2 picks a private address from the subnet.
        if (StringUtils.isNotBlank(li.getAwsPrivateIP())) {
            networkSpec.setPrivateIpAddress(li.getAwsPrivateIP());
        }
        String groups = li.getVirtualNetwork().getAwsSecurityGroups();
        if (StringUtils.isNotBlank(groups)) {
            // Split on commas and strip surrounding whitespace. "sg-a, sg-b" gives two groups.
            networkSpec.setGroups(Lists.newArrayList(StringUtils.stripAll(groups.split(","))));
        }
        // The requireIMDSv2 property picks the metadata token mode: "true" sets HttpTokens to
        // Required, and any other value sets it to Optional.
        boolean requireIMDSv2 = Boolean.parseBoolean(DKUApp.getProperty("requireIMDSv2", "false"));
        networkSpec.setAssociatePublicIpAddress(li.getVirtualNetwork().isAwsAssignPublicIP());

        InstanceMetadataOptionsRequest metadataOptions = new InstanceMetadataOptionsRequest().withHttpTokens(requireIMDSv2 ? HttpTokensState.Required : HttpTokensState.Optional);

        RunInstancesRequest riq = new RunInstancesRequest()
                .withMetadataOptions(metadataOptions)
                .withMinCount(1)
                .withMaxCount(1)
                .withNetworkInterfaces(networkSpec)
                .withImageId(instanceImage.getAMIIdForRegion(settings.awsSettings.regionId))
                .withInstanceType(li.getCloudInstanceType())
                .withUserData(awsUserData);
        // At launch the startup profile wins over the runtime profile.
        // configurePhysicalInstanceAfterStartupPhase later swaps in the runtime profile. If
        // neither is set, the instance starts without a profile.
        if (StringUtils.isNotBlank(ist.getStartupInstanceProfileArn())) {
            riq.setIamInstanceProfile(new IamInstanceProfileSpecification().withArn(ist.getStartupInstanceProfileArn()));
        } else if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn())) {
            riq.setIamInstanceProfile(new IamInstanceProfileSpecification().withArn(ist.getRuntimeInstanceProfileArn()));
        }
        if (StringUtils.isNotBlank(ist.getAwsKeyPairName())) {
            riq.setKeyName(ist.getAwsKeyPairName());
        }
        // The root volume is overridden only when a size is set; otherwise the image's own root
        // mapping applies. IOPS are sent only for io1 and gp3, and only when a root type is given.
        if (li.getRootVolumeSizeGB() != null) {
            EbsBlockDevice ebd = new EbsBlockDevice();
            ebd.withVolumeSize(li.getRootVolumeSizeGB());
            if (li.getAwsRootVolumeType() != null) {
                ebd.withVolumeType(li.getAwsRootVolumeType());
                if (li.getAwsRootVolumeType().equals("io1") || li.getAwsRootVolumeType().equals("gp3")) {
                    ebd.withIops(li.getAwsRootVolumeIOPS());
                }
            }
            // The root volume is encrypted only when both the data and root flags are true. It
            // reuses the data volume's key, and a null key means the account default.
            if (li.getEncryptDataVolume() && li.getEncryptRootVolume()) {
                ebd.setEncrypted(true);
                ebd.setKmsKeyId(li.getDataVolumeEncryptionKey());
            }

            riq.withBlockDeviceMappings(new BlockDeviceMapping()
                    .withDeviceName("/dev/sda1")
                    .withEbs(ebd)
            );
        }

        // The id is generated before launch so it can go into the instance tag and the events
        // before the EC2 id is known.
        String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);
        riq.withTagSpecifications(AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Instance, li.getLabel() + " (DSS managed by FM)", new CloudTagList().with("fm:physicalInstanceId", physicalInstanceId)));

        logger.info("RIQ: " + JSON.pretty(riq));

        // This event is logged before runInstances, so a failed launch still leaves a start event
        // for this physical instance id.
        eventsLogService.addEventASync_NT(li, null, "pi-creation-started", JF.obj().with("physicalInstanceId", physicalInstanceId)
                .with("cloudInstanceType", li.getCloudInstanceType())
                .with("imageId", li.getImageId()));

        // MinCount and MaxCount are both 1, so the reservation holds exactly this one instance,
        // read at index 0.
        RunInstancesResult rir = ec2.runInstances(riq);

        String awsInstanceId = rir.getReservation().getInstances().get(0).getInstanceId();

        eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started", JF.obj().with("physicalInstanceId", physicalInstanceId)
                .with("ec2InstanceId", awsInstanceId));

        PhysicalInstance pi = new PhysicalInstance();

        // This committed transaction stores the EC2 id right after launch, before the waits, the
        // attach and the DNS steps that can throw. The same pi object is persisted again later by
        // updateDnsRecords.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction();) {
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
        // Blocks while the SDK waiter polls describeInstances. The waiter throws if the instance
        // reaches a failure state or the polling attempts run out.
        ec2.waiters().instanceRunning().run(new WaiterParameters<DescribeInstancesRequest>()
                .withRequest(new DescribeInstancesRequest().withInstanceIds(awsInstanceId)));

        // Root-volume tagging runs unless the skipRootVolumeTag property is "true". The data
        // volume is not attached yet, so the first volume attached to the instance is taken as the
        // root volume.
        boolean skipRootVolumeTag = Boolean.parseBoolean(DKUApp.getProperty("skipRootVolumeTag", "false"));
        if (!skipRootVolumeTag) {
            DescribeVolumesResult describeRootVolumesResult
                    = ec2.describeVolumes(new DescribeVolumesRequest().withFilters(new Filter().withName("attachment.instance-id").withValues(awsInstanceId)));

            String rootVolumeId = !describeRootVolumesResult.getVolumes().isEmpty() ? describeRootVolumesResult.getVolumes().get(0).getVolumeId() : null;

            if (rootVolumeId != null) {
                logger.infoV("Setting tags on root volume: %s", rootVolumeId);

                // The root volume gets the same instance-scoped tags as the other resources. They
                // are applied after launch through CreateTags because the volume comes from the
                // image mapping.
                CreateTagsRequest createTagsRequest = new CreateTagsRequest().withTags(
                        AWSUtils.getInstanceScopedTagsForResource(li, ResourceType.Volume, "Root volume for " + li.getLabel() + " (DSS managed by FM)", null).getTags())
                        .withResources(rootVolumeId);
                ec2.createTags(createTagsRequest);
            }
        }

        // Checks that the data volume still exists just before attaching it. A missing volume then
        // produces a message that names its id and the template to recreate from.
        try {
            DescribeVolumesRequest findVolumeRequest = new DescribeVolumesRequest().withVolumeIds(pdv.getAwsEBSId());
            // The result is discarded; only the not-found exception matters.
            ec2.describeVolumes(findVolumeRequest).getVolumes();
        } catch (AmazonEC2Exception e) {
            if (e.getStatusCode() == 400 && e.getErrorCode().equals("InvalidVolume.NotFound")) {
                throw new IllegalStateException(String.format("Data disk '%s' was not found, either reprovision from a snapshot, or re-create a new DSS instance using template '%s'", pdv.getAwsEBSId(), li.getInstanceSettingsTemplate().getId()));
            } else {
                throw e;
            }
        }

        logger.info("Instance is running, attaching volume");
        // The data volume is always attached as /dev/sdf. attachVolume returns once EC2 accepts
        // the request, without waiting for the attachment to finish.
        AttachVolumeRequest avr = new AttachVolumeRequest()
                .withDevice("/dev/sdf")
                .withInstanceId(awsInstanceId)
                .withVolumeId(pdv.getAwsEBSId());
        ec2.attachVolume(avr);

        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached", JF.obj().with("physicalInstanceId", physicalInstanceId)
                .with("ec2InstanceId", awsInstanceId));

        logger.info("Assign elastic IP: " + li.isAwsAssignElasticIP());
        // The allocation id comes from the logical instance; nothing here allocates the address.
        if (li.isAwsAssignElasticIP()) {
            AssociateAddressRequest adq = new AssociateAddressRequest().withInstanceId(awsInstanceId)
                    .withAllocationId(li.getAwsElasticIPAllocationId());
            ec2.associateAddress(adq);
        }

        // This runs last, so the records use the addresses the instance has after the elastic IP
        // association.
        updateDnsRecords(ec2, awsInstanceId, pi);

        return physicalInstanceId;
    }

    /**
     * Grows the data volume when its growth state allows it and returns whether EC2 accepted the
     * resize. The milliseconds since the last state change are compared with the back-off for the
     * current state. For example, a rate limit set two hours ago gives 7,200,000, which is below
     * 21,600,000, so growth is skipped and false is returned.
     */
    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        PhysicalDataVolume pdv = InstancesHelper.getVolume(dbService, li);

        boolean growthSuccessful = false;

        long dslc = System.currentTimeMillis() - pdv.getLastGrowthStateChangedTimestamp();
        if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.OK
                || (AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING)
                || (AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS < dslc && pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT)) {
            AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
            try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction();) {
                int currentSize = li.getDataVolumeSizeGB();
                // The new size is ceil(factor × current). For example, 1.2 on 100 GB gives 120,
                // and 1.001 on 100 GB gives ceil(100.1) = 101. A factor of 1.0 gives 100, which
                // the next rule raises to 101.
                int newSize = (int) Math.ceil(growthFactor * currentSize);

                // If the growth factor is very small, we might end up requesting the same size
                // than before. Ensure we always request at least +1GB over the current size:
                if (newSize <= currentSize) {
                    newSize = currentSize + 1;
                }
                // Do not go over max allowed size:
                if (li.getDataVolumeSizeMaxGB() < newSize) {
                    // The cap is applied after the +1 rule, so it wins. For example, with a
                    // maximum of 110, a computed 120 becomes 110.
                    newSize = li.getDataVolumeSizeMaxGB();
                }

                try {
                    ModifyVolumeRequest mvr = new ModifyVolumeRequest();
                    mvr.withSize(newSize)
                            .withVolumeId(pdv.getAwsEBSId());
                    // modifyVolume only starts the change, and EC2 resizes asynchronously. The
                    // logical instance's size is raised as soon as the request is accepted.
                    ec2.modifyVolume(mvr);
                    // notifies the physical data volume that it is growing
                    pdv.setGrowthState(PhysicalDataVolume.GrowthState.OK);
                    pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    // notifies the logical instance that it is capable of hosting a larger data volume size
                    li.setDataVolumeSizeGB(newSize);
                    growthSuccessful = true;
                } catch (AmazonEC2Exception e) {
                    logger.warn("EBS Volume cannot be grown", e);
                    if (e.getErrorCode().equals("IncorrectModificationState")) {
                        // If the previous volume modification is still OPTIMIZING, we cannot modify the volume again
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else if (e.getErrorCode().equals("VolumeModificationRateExceeded")) {
                        // AWS restricts the rate at which a volume can be modified
                        pdv.setGrowthState(PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT);
                        pdv.setLastGrowthStateChangedTimestamp(System.currentTimeMillis());
                    } else {
                        throw e;
                    }
                }

                // Both entities are saved on success and on a recorded refusal, which keeps the
                // growth state and the size consistent with what EC2 answered.
                rwt.getThreadEM().persist(pdv);
                rwt.getThreadEM().persist(li);
                rwt.commit();
            }
        } else {
            // Returns false without calling EC2 while the back-off is still running.
            logger.debugV("Error delays not expired, disk growth skipped li=%s, pdv=%s", li, pdv);
        }
        return growthSuccessful;
    }

    /**
     * When the template has a startup profile, this puts it on the VM before startup. If a runtime
     * profile is also configured, the VM may still carry it from an earlier after-startup swap, so
     * the current association is removed first. With no runtime profile, the after-startup step
     * leaves the VM without any profile, so no removal is needed.
     */
    @Override
    public void configurePhysicalInstanceBeforeStartupPhase(PhysicalInstance pi) {
        logger.info("Instance is starting up, switching the role if needed");
        InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
        boolean instanceHasStartupRole = StringUtils.isNotBlank(ist.getStartupInstanceProfileArn());

        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(pi.getLogicalInstance().getTenant());

        // Associations are filtered to this EC2 instance. EC2 allows one instance profile
        // association per instance, so index 0 is the current one.
        DescribeIamInstanceProfileAssociationsRequest describeq = new DescribeIamInstanceProfileAssociationsRequest()
                .withFilters(new Filter().withName("instance-id").withValues(pi.getAwsEC2InstanceId()));
        DescribeIamInstanceProfileAssociationsResult describer = ec2.describeIamInstanceProfileAssociations(describeq);

        if (instanceHasStartupRole) {
            logger.info("Instance has a startup role " + ist.getStartupInstanceProfileArn() + ", need to associate it to the VM");
            if (StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn())) {
                logger.info("Instance has a runtime role " + ist.getRuntimeInstanceProfileArn() + ", disassociating runtime one first");
                // An association must exist at this point; an empty list makes get(0) throw before
                // anything is changed.
                String associationId = describer.getIamInstanceProfileAssociations().get(0).getAssociationId();
                String oldARN = describer.getIamInstanceProfileAssociations().get(0).getIamInstanceProfile().getArn();
                logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);
                DisassociateIamInstanceProfileRequest diq = new DisassociateIamInstanceProfileRequest()
                        .withAssociationId(associationId);
                ec2.disassociateIamInstanceProfile(diq);
            }

            logger.info("Associating startup profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn());
            AssociateIamInstanceProfileRequest aiq = new AssociateIamInstanceProfileRequest();
            aiq.withIamInstanceProfile(new IamInstanceProfileSpecification()
                    .withArn(pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupInstanceProfileArn()));
            aiq.withInstanceId(pi.getAwsEC2InstanceId());
            ec2.associateIamInstanceProfile(aiq);
        }
    }

    /**
     * Leaves the VM with the runtime profile, or with none. An association with a different ARN is
     * removed and the runtime profile is then associated. An association with the same ARN is kept
     * and not re-associated. If no runtime profile is configured, any association is only removed.
     * If nothing is associated, the runtime profile, when set, is simply associated.
     */
    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        logger.info("Instance has finished startup, switching the role if needed");
        InstanceSettingsTemplate ist = pi.getLogicalInstance().getInstanceSettingsTemplate();
        boolean instanceHasRuntimeRole = StringUtils.isNotBlank(ist.getRuntimeInstanceProfileArn());

        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(pi.getLogicalInstance().getTenant());

        DescribeIamInstanceProfileAssociationsRequest describeq = new DescribeIamInstanceProfileAssociationsRequest()
                .withFilters(new Filter().withName("instance-id").withValues(pi.getAwsEC2InstanceId()));
        DescribeIamInstanceProfileAssociationsResult describer = ec2.describeIamInstanceProfileAssociations(describeq);

        // Set only when the current ARN already equals the runtime ARN, so no profile is ever
        // associated twice.
        boolean skipReassociation = false;

        if (describer.getIamInstanceProfileAssociations().size() > 0) {
            String associationId = describer.getIamInstanceProfileAssociations().get(0).getAssociationId();
            String oldARN = describer.getIamInstanceProfileAssociations().get(0).getIamInstanceProfile().getArn();
            logger.info("IAM profile associated associationId=" + associationId + " oldARN=" + oldARN);
            boolean disassociate = false;

            if (!instanceHasRuntimeRole) {
                logger.info("Instance has no runtime ARN profile, disassociating");
                disassociate = true;
            } else if (instanceHasRuntimeRole && !oldARN.equals(ist.getRuntimeInstanceProfileArn())) {
                logger.info("Instance has different runtime profile ARN " + ist.getRuntimeInstanceProfileArn() + " than current one, disassociating current one");
                disassociate = true;
            } else if (instanceHasRuntimeRole) {
                logger.info("Instance has same runtime role as current one, not disassociating (and thus not reassociating)");
                skipReassociation = true;
            }

            if (disassociate) {
                DisassociateIamInstanceProfileRequest diq = new DisassociateIamInstanceProfileRequest()
                        .withAssociationId(associationId);
                ec2.disassociateIamInstanceProfile(diq);
            }
        }

        // Also reached when no association existed at all, such as after launching without any
        // profile.
        if (instanceHasRuntimeRole && !skipReassociation) {
            logger.info("Associating runtime profile ARN " + pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn());
            AssociateIamInstanceProfileRequest aiq = new AssociateIamInstanceProfileRequest();
            aiq.withIamInstanceProfile(new IamInstanceProfileSpecification()
                    .withArn(pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeInstanceProfileArn()));
            aiq.withInstanceId(pi.getAwsEC2InstanceId());
            ec2.associateIamInstanceProfile(aiq);
        }
    }

    /**
     * Requests termination and blocks until the waiter sees the terminated state. Database records
     * are left untouched.
     */
    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(pi.getLogicalInstance().getTenant());
        TerminateInstancesRequest tiq = new TerminateInstancesRequest().withInstanceIds(pi.getAwsEC2InstanceId());
        logger.infoV("Requesting termination of instance li=%s pi=%s aws=%s",
                pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.terminateInstances(tiq);
        logger.infoV("waiting for termination of instance li=%s pi=%s aws=%s to complete",
                pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.waiters().instanceTerminated().run(new WaiterParameters<DescribeInstancesRequest>()
                .withRequest(new DescribeInstancesRequest().withInstanceIds(pi.getAwsEC2InstanceId())));
    }

    /**
     * Starts the instance and blocks until it is running. EC2 may give a stopped-then-started
     * instance a new auto-assigned public IP, while an elastic IP stays, so DNS is refreshed only
     * when no elastic IP is used.
     */
    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
        String awsEC2InstanceId = pi.getAwsEC2InstanceId();
        logger.infoV("Requesting start of instance li=%s pi=%s aws=%s",
                pi.getId(), li.getId(), awsEC2InstanceId);

        ec2.startInstances(new StartInstancesRequest().withInstanceIds(awsEC2InstanceId));
        logger.infoV("Waiting for start of instance li=%s pi=%s aws=%s to complete",
                pi.getId(), li.getId(), awsEC2InstanceId);
        ec2.waiters().instanceRunning().run(new WaiterParameters<DescribeInstancesRequest>()
                .withRequest(new DescribeInstancesRequest().withInstanceIds(awsEC2InstanceId)));

        if (!li.isAwsAssignElasticIP()) {
            updateDnsRecords(ec2, awsEC2InstanceId, pi);
        }
    }

    /**
     * Blocks until the waiter sees the stopped state. DNS records are not changed here.
     */
    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(pi.getLogicalInstance().getTenant());
        logger.infoV("Requesting stop of instance li=%s pi=%s aws=%s",
                pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.stopInstances(new StopInstancesRequest().withInstanceIds(pi.getAwsEC2InstanceId()));
        logger.infoV("waiting for stop of instance li=%s pi=%s aws=%s to complete",
                pi.getId(), pi.getLogicalInstance().getId(), pi.getAwsEC2InstanceId());
        ec2.waiters().instanceStopped().run(new WaiterParameters<DescribeInstancesRequest>()
                .withRequest(new DescribeInstancesRequest().withInstanceIds(pi.getAwsEC2InstanceId())));
    }

    /**
     * A rebooted instance keeps the running state in EC2, so the running waiter may succeed
     * immediately rather than after the restart.
     */
    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(li.getTenant());
        String awsEC2InstanceId = pi.getAwsEC2InstanceId();
        logger.infoV("Requesting restart of instance li=%s pi=%s aws=%s",
                pi.getId(), li.getId(), awsEC2InstanceId);

        ec2.rebootInstances(new RebootInstancesRequest().withInstanceIds(awsEC2InstanceId));
        logger.infoV("Waiting for restart of instance li=%s pi=%s aws=%s to complete",
                pi.getId(), li.getId(), awsEC2InstanceId);
        ec2.waiters().instanceRunning().run(new WaiterParameters<DescribeInstancesRequest>()
                .withRequest(new DescribeInstancesRequest().withInstanceIds(awsEC2InstanceId)));
    }

    /**
     * Describes all listed instances in one EC2 call, keyed by EC2 instance id; two instances
     * sharing an id collapse into one entry. Found instances are marked as existing, and as up
     * when running. If one unknown id fails the batch, each instance is described alone. For
     * example, with three ids of which one is unknown, three single calls follow, and the unknown
     * one returns its state untouched because a single-element list does not recurse.
     */
    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(tenant);
        Map<String, PhysicalInstanceCloudState> cloudStateMap = new HashMap<>();
        for (PhysicalInstance pi : piList) {
            cloudStateMap.put(pi.getAwsEC2InstanceId(), new PhysicalInstanceCloudState(pi));
        }

        try {
            // An empty list gives an empty id filter, which EC2 treats as no filter. Every
            // instance in the account's region is then returned, and each is logged as not
            // requested.
            DescribeInstancesResult describeResult = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(cloudStateMap.keySet()));
            List<Reservation> reservations = describeResult.getReservations();
            for (Reservation reservation : reservations) {
                for (Instance ec2Instance : reservation.getInstances()) {
                    PhysicalInstanceCloudState state = cloudStateMap.get(ec2Instance.getInstanceId());
                    if (state == null) {
                        logger.warn("Received instance state about a non-requested instance: " + ec2Instance.getInstanceId());
                        continue;
                    }

                    state.cloudMachineExists = true;
                    // Only "running" counts as up. Pending, stopping and stopped instances are
                    // reported as existing but not up.
                    if (ec2Instance.getState().getName().equals(InstanceStateName.Running.toString())) {
                        state.cloudMachineIsUp = true;
                    }
                }
            }
        } catch (AmazonEC2Exception e) {
            // One unknown id fails the whole batch, so each instance is then described on its own.
            if ("InvalidInstanceID.NotFound".equals(e.getErrorCode()) && piList.size() > 1) {
                List<PhysicalInstanceCloudState> states = new ArrayList<>();
                for (PhysicalInstance pi : piList) {
                    states.addAll(getPhysicalInstancesCloudState(tenant, Collections.singletonList(pi)));
                }
                return states;
            }
            // Any other failure, or not-found for a single instance, is only logged. The states
            // are returned as they were built before the call.
            logger.warn("Failed to describe instances, they are probably not available", e);
        }

        return cloudStateMap.values();
    }

    /**
     * Fills the status in three steps: the EC2 state and IPs, then the private and public URLs
     * built from the stored DNS names or the IPs, then the data volume growth warnings.
     */
    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        AmazonEC2 ec2 = awsClientService.getCustomerEC2Client(pi.getLogicalInstance().getTenant());
        try {
            DescribeInstancesResult described = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(pi.getAwsEC2InstanceId()));
            List<Reservation> reservations = described.getReservations();
            // An empty reservation list means the machine is gone. Otherwise the single instance
            // of the first reservation is read.
            if (reservations.isEmpty()) {
                status.cloudMachineExists = false;
            } else {
                status.cloudMachineExists = true;
                Instance instance = reservations.get(0).getInstances().get(0);
                if (instance.getState().getName().equals(InstanceStateName.Running.toString())) {
                    status.cloudMachineIsUp = true;
                } else {
                    // Only stopping counts as in transition, yet every non-running state, pending
                    // included, adds the fatal not-deployed message.
                    if (instance.getState().getName().equals(InstanceStateName.Stopping.toString())) {
                        status.cloudInTransition = true;
                    }
                    status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "EC2 machine is not RUNNING: it is '%s'", instance.getState().getName());
                }
                status.awsRegionId = FMApp.getFMSettingsUnsafe().awsSettings.regionId;
                status.awsInstanceId = instance.getInstanceId();
                status.privateIP = instance.getPrivateIpAddress();
                status.publicIP = instance.getPublicIpAddress();
            }
            // The external URL is set only when the describe call succeeds. After an error, the
            // public URL falls back to the computed value.
            status.externalURL = pi.getLogicalInstance().getExternalURL();
        } catch (AmazonEC2Exception e) {
            logger.warn("Failed to describe instance, it's probably not available", e);
            status.cloudMachineExists = false;
            status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the EC2 machine: %s", ExceptionUtils.getMessageWithCauses(e));
        }

        VirtualNetwork virtualNetwork = pi.getLogicalInstance().getVirtualNetwork();

        // These names were stored by updateDnsRecords and stay null when no Route53 zone was used.
        // computeUrl then falls back to the IP.
        status.privateDNS = pi.getPrivateDnsName();
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        status.publicDNS = pi.getPublicDnsName();
        // A configured external URL always replaces the computed public URL.
        if (StringUtils.isBlank(status.externalURL)) {
            status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);
        } else {
            status.publicURL = status.externalURL;
        }

        if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_OPTIMTIZING) {
            // Remaining time is the delay minus the time since the last change. For example, a
            // state set 20 seconds ago gives 60,000 − 20,000 = 40,000 ms, so the warning is shown.
            // After a minute the warning disappears, matching when growth becomes possible again.
            long remainingTimeMillis = AWS_EBS_OPTIMIZING_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
            if (0 < remainingTimeMillis) {
                status.statusMessages.withWarning(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW, "EBS volume cannot be grown in OPTIMIZING state.");
            }
        } else if (pdv.getGrowthState() == PhysicalDataVolume.GrowthState.AWS_RATE_LIMIT) {
            long remainingTimeMillis = AWS_EBS_RATE_LIMIT_RETRY_DELAY_MILLIS - System.currentTimeMillis() + pdv.getLastGrowthStateChangedTimestamp();
            if (0 < remainingTimeMillis) {
                // For example, 5,430,000 ms left gives 1 hour. The remaining 1,830,000 ms truncate
                // to 30 minutes, so the message reads "1 hour(s) and 30 minute(s)".
                long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingTimeMillis);
                long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTimeMillis - remainingHours * 60 * 60 * 1000);
                status.statusMessages.withWarningV(FMServerCodes.WARN_DATA_VOLUME_CANNOT_GROW, "EBS volume exceeded the growth rate limit. Remaining time before next growth: %d hour(s) and %d minute(s)", remainingHours, remainingMinutes);
            }
        }
    }

    /**
     * Describes the instance again to read its current IPs, then upserts Route53 A records
     * according to the DNS strategy. Each written name is stored on pi in its own committed
     * transaction. Strategies other than the two cloud DNS ones leave DNS untouched.
     */
    private void updateDnsRecords(AmazonEC2 ec2, String awsEC2InstanceId, PhysicalInstance pi) {
        LogicalInstance li = pi.getLogicalInstance();

        DescribeInstancesResult described = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(awsEC2InstanceId));
        // Callers run this only after waiting for the running state, so the single-id query
        // returns this instance at index 0.
        Instance instance = described.getReservations().get(0).getInstances().get(0);

        VirtualNetwork virtualNetwork = li.getVirtualNetwork();

        VirtualNetwork.DNSStrategy dnsStrategy = virtualNetwork.getDnsStrategy();

        switch (dnsStrategy) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE: {
                AmazonRoute53 r53Client = awsClientService.getCustomerRoute53Client(li.getTenant());

                // The private and public zones are both optional and are handled independently.
                // The private record always points at the private IP.
                if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PrivateIPZoneId())) {
                    logger.infoV("Update DNS record for private IP for instance li=%s, pi=%s, aws=%s",
                            li.getId(), pi.getId(), awsEC2InstanceId);
                    String zoneId = virtualNetwork.getAwsRoute53PrivateIPZoneId();
                    String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                    String privateDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    setRoute53Record(r53Client, zoneId, privateDnsName, instance.getPrivateIpAddress());
                    // The private name is committed before the public record is attempted. A
                    // failure on the public side therefore keeps the private name.
                    try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction();) {
                        pi.setPrivateDnsName(privateDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }

                if (StringUtils.isNotBlank(virtualNetwork.getAwsRoute53PublicIPZoneId())) {
                    logger.infoV("Update DNS record for public IP for instance li=%s, pi=%s, aws=%s",
                            li.getId(), pi.getId(), awsEC2InstanceId);
                    String zoneId = virtualNetwork.getAwsRoute53PublicIPZoneId();
                    String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                    // This throws when the instance has neither an elastic nor an auto-assigned
                    // public IP. The public record and name are then not written.
                    String targetPublicIP = getPublicIPToAssignDNSTo(li, ec2, instance);
                    String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), zoneName);
                    setRoute53Record(r53Client, zoneId, publicDnsName, targetPublicIP);
                    try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction();) {
                        pi.setPublicDnsName(publicDnsName);
                        rwt.getThreadEM().persist(pi);
                        rwt.commit();
                    }
                }
                break;
            }

            case FM_MANAGED_CLOUD_DNS_SERVICE: {
                logger.infoV("Update DNS record for public IP for instance li=%s, pi=%s, aws=%s",
                        li.getId(), pi.getId(), awsEC2InstanceId);
                AmazonRoute53 r53Client = awsClientService.getFMRoute53Client();
                String zoneId = li.getTenant().getAwsRoute53ManagedZoneId();
                String zoneName = getZoneNameFromZoneId(r53Client, zoneId);
                String targetPublicIP = getPublicIPToAssignDNSTo(li, ec2, instance);
                // This uses the same subzone derivation as generateFMInfo, so the record name
                // matches the certificate name.
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                String publicDnsName = DnsUtils.safeDnsName(li.getLabel(), subzone, zoneName);
                setRoute53Record(r53Client, zoneId, publicDnsName, targetPublicIP);
                try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
                    pi.setPublicDnsName(publicDnsName);
                    rwt.getThreadEM().persist(pi);
                    rwt.commit();
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * Returns the zone name as Route53 reports it, which is fully qualified with a trailing dot.
     * computeUrl strips that dot when building URLs.
     */
    private String getZoneNameFromZoneId(AmazonRoute53 r53Client, String zoneId) {
        GetHostedZoneResult result = r53Client.getHostedZone(new GetHostedZoneRequest().withId(zoneId));
        // A response without a hosted zone is turned into IllegalArgumentException.
        if (null != result.getHostedZone()) {
            return result.getHostedZone().getName();
        } else {
            throw new IllegalArgumentException("Invalid route53 zone id");
        }
    }

    /**
     * An elastic IP takes precedence, and its address is looked up from the allocation id. Next
     * comes the auto-assigned public IP of the described instance. With neither, the method throws
     * rather than writing an empty record.
     */
    private String getPublicIPToAssignDNSTo(LogicalInstance li, AmazonEC2 ec2, Instance instance) {
        if (li.isAwsAssignElasticIP()) {
            return ec2.describeAddresses(new DescribeAddressesRequest()
                            .withAllocationIds(li.getAwsElasticIPAllocationId()))
                    .getAddresses().get(0).getPublicIp();
        } else if (li.getVirtualNetwork().isAwsAssignPublicIP()) {
            return instance.getPublicIpAddress();
        } else {
            throw new IllegalArgumentException("cannot assign DNS on public IP, none found");
        }
    }

    /**
     * UPSERT creates the A record or replaces the existing one in a single-change batch. The
     * 60-second TTL limits how long clients cache an old IP after a restart changes it. The call
     * returns without waiting for Route53 to finish the change.
     */
    private void setRoute53Record(AmazonRoute53 r53Client, String zoneId, String instanceRecord, String ipAddress) {
        List<Change> changes = new ArrayList<>();

        Change creationChange = new Change().withAction(ChangeAction.UPSERT);
        ResourceRecordSet rrs = new ResourceRecordSet(instanceRecord, RRType.A);
        rrs.setTTL(60L);
        rrs.getResourceRecords().add(new ResourceRecord(ipAddress));
        creationChange.setResourceRecordSet(rrs);

        changes.add(creationChange);
        logger.infoV("Writing Route53 record zone=%s record=%s ip=%s", zoneId, instanceRecord, ipAddress);
        ChangeBatch cb = new ChangeBatch(changes);
        ChangeResourceRecordSetsRequest req = new ChangeResourceRecordSetsRequest();
        req.setHostedZoneId(zoneId);
        req.setChangeBatch(cb);
        r53Client.changeResourceRecordSets(req);
    }

    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        String prefix =  virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://";
        if (dnsName != null) {
            return StringUtils.removeEnd(prefix + dnsName, ".");
        } else if (ip != null) {
            return prefix + ip;
        } else {
            return null; // URL cannot be computed
        }
    }


    /**
     * The one logger used by every method here. The infoV and debugV calls take format strings
     * with arguments.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.aws.instances");
}
