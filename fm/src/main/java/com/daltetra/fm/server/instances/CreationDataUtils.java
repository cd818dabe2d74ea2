/*
 * Builds the defaults and choices shown when creating an instance for one tenant. Tenant-owned
 * options come from the settings-template service and two database queries, on virtual networks
 * and on sublicenses. Volume, machine-type and image options come from static data for the cloud
 * named in the current FM settings. Gaps left in that static data (null for the type, zero for
 * sizes) are then filled per cloud from the constants declared here.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.List;

public class CreationDataUtils {
    /**
     * Fallback root volume size for AWS and Azure only; GCP gets no root default.
     */
    public static final int DEFAULT_ROOT_VOLUME_SIZE_GB = 32;

    /**
     * Data volume fallbacks per cloud, used only when the static data leaves the value at 0. There
     * is no Azure max constant, so the Azure max stays at whatever the static data gives, 0
     * included.
     */
    public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_GB = 200;
    public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB = 2000;
    public static final int DEFAULT_AZURE_DATA_VOLUME_SIZE_GB = 1000;
    public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_GB = 200;
    public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB = 2000;

    public static final String DEFAULT_AZURE_DATA_VOLUME_TYPE = "StandardSSD_LRS";
    public static final String DEFAULT_GCP_DATA_VOLUME_TYPE = "pd-ssd";
    public static final String DEFAULT_AWS_DATA_VOLUME_TYPE = "gp2";

    /**
     * Initial values for the snapshot fields of InstanceCreationData; getInstanceCreationData does
     * not change them.
     */
    public static final int DEFAULT_SNAPSHOT_PERIOD = 24;
    public static final int DEFAULT_SNAPSHOT_RETENTION = 30;

    /**
     * Most list fields start empty, so a section with no rows yields an empty list rather than
     * null.
     */
    public static class InstanceCreationData {
        public List<InstancesController.IdAndLabel> instanceSettingsTemplates = new ArrayList<>();
        public List<InstancesController.VirtualNetworkSummary> virtualNetworks = new ArrayList<>();
        public List<InstancesController.SublicenseSummary> sublicenses = new ArrayList<>();

        public List<InstancesController.IdAndLabel> dataVolumeTypes = new ArrayList<>();
        public String defaultDataVolumeType;
        public int defaultDataVolumeSizeGB;
        public int defaultDataVolumeSizeMaxGB;
        public int defaultDataVolumeIOPS;
        /**
         * Integer rather than int so null can mean no default, as is left for GCP.
         */
        public Integer defaultRootVolumeSizeGB;
        public PublicProtoLogicalInstance.VolumeEncryptionMode defaultVolumesEncryptionMode = PublicProtoLogicalInstance.VolumeEncryptionMode.DEFAULT_KEY;

        public List<InstancesController.IdAndLabel> cloudInstanceTypes = new ArrayList<>();
        public String defaultCloudInstanceType;

        public List<InstancesController.IdAndLabel> dssImages = new ArrayList<>();
        public String defaultImageId;

        public boolean defaultEnableAutomatedSnapshot = true;
        public int defaultAutomatedSnapshotPeriod = DEFAULT_SNAPSHOT_PERIOD;
        public int defaultAutomatedSnapshotRetention = DEFAULT_SNAPSHOT_RETENTION;
    }

    /**
     * Each call runs both queries and builds a new object; nothing is cached between calls.
     */
    public static InstanceCreationData getInstanceCreationData(String tenantId){
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceSettingsTemplateCRUDService istCRUDService = SpringUtils.getBean(InstanceSettingsTemplateCRUDService.class);
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        InstanceCreationData ret = new InstanceCreationData();

        for (InstanceSettingsTemplateDTO dto : istCRUDService.list(tenantId)) {
            // Example: an id such as ist-snap-1 is skipped, while any other id is added with its
            // label.
            if (dto.id.startsWith("ist-snap")) continue; // snapshot templates are not listed
            ret.instanceSettingsTemplates.add(new InstancesController.IdAndLabel(dto.id, dto.label));
        }

        // The positional parameter ?1 binds tenantId, so only that tenant's networks are listed;
        // the sublicense query below filters the same way.
        for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy()));
        }

        for (Sublicense sl : dbService.listResults(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant.id=?1", tenantId)) {
            ret.sublicenses.add(new InstancesController.SublicenseSummary(sl.getLabel(), sl.getId()));
        }

        CloudStaticData csd = FMApp.getCloudStaticData(settings.cloud);
        // Assigns the static data's list object itself rather than a copy of it.
        ret.dataVolumeTypes = csd.dataVolumeSettings.volumeTypes;
        ret.defaultDataVolumeType = csd.dataVolumeSettings.defaultVolumeType;
        ret.defaultDataVolumeSizeGB = csd.dataVolumeSettings.defaultVolumeSizeGB;
        ret.defaultDataVolumeSizeMaxGB = csd.dataVolumeSettings.defaultVolumeSizeMaxGB;
        ret.defaultDataVolumeIOPS = csd.dataVolumeSettings.defaultVolumeIOPS;

        // Example: on AWS with a null type and sizes of 0, the type becomes gp2, the size 200 and
        // the max 2000; on Azure the size becomes 1000.
        if (ret.defaultDataVolumeType == null){
            switch(settings.cloud){
                case AWS: ret.defaultDataVolumeType = DEFAULT_AWS_DATA_VOLUME_TYPE;
                break;
                case AZURE: ret.defaultDataVolumeType = DEFAULT_AZURE_DATA_VOLUME_TYPE;
                break;
                case GCP: ret.defaultDataVolumeType = DEFAULT_GCP_DATA_VOLUME_TYPE;
                break;
            }
        }

        if (ret.defaultDataVolumeSizeGB == 0){
            switch(settings.cloud){
                case AWS: ret.defaultDataVolumeSizeGB = DEFAULT_AWS_DATA_VOLUME_SIZE_GB;
                break;
                case AZURE: ret.defaultDataVolumeSizeGB = DEFAULT_AZURE_DATA_VOLUME_SIZE_GB;
                break;
                case GCP: ret.defaultDataVolumeSizeGB = DEFAULT_GCP_DATA_VOLUME_SIZE_GB;
                break;
            }
        }

        // There is no Azure case, so an Azure max of 0 stays 0.
        if (ret.defaultDataVolumeSizeMaxGB == 0){
            switch(settings.cloud){
                case AWS: ret.defaultDataVolumeSizeMaxGB = DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB;
                break;
                case GCP: ret.defaultDataVolumeSizeMaxGB = DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB;
                break;
            }
        }

        // Nothing above sets this field, so it is always null here: AWS and Azure get 32, and
        // other clouds keep null.
        if (ret.defaultRootVolumeSizeGB == null){
            switch (settings.cloud){
                case AWS:
                case AZURE:
                    ret.defaultRootVolumeSizeGB = DEFAULT_ROOT_VOLUME_SIZE_GB;
                    break;
            }
        }

        for (CloudStaticData.CloudInstanceType cloudInstanceType : csd.instanceTypesSettings.cloudInstanceTypes) {
            ret.cloudInstanceTypes.add(new InstancesController.IdAndLabel(cloudInstanceType.id, cloudInstanceType.label));
        }
        ret.defaultCloudInstanceType =  csd.instanceTypesSettings.defaultCloudInstanceType;

        // getInstanceImagesSettings is looked up twice, once for the image list and once for its
        // default id.
        for (InstanceImagesSettings.InstanceImage image : FMApp.getInstanceImagesSettings(settings.cloud).images) {
            ret.dssImages.add(new InstancesController.IdAndLabel(image.id, image.label));
        }
        ret.defaultImageId = FMApp.getInstanceImagesSettings(settings.cloud).defaultImageId;

        return ret;
    }
}
