/*
 * Collects, for one tenant, the choices and defaults a client needs before creating an instance:
 * settings templates, networks, sublicenses, volume settings, machine types and images.
 * getInstanceCreationData reads the current cloud from the app settings and copies that cloud's
 * static data into a fresh InstanceCreationData. It then fills each default that was left null or
 * zero with a per-cloud constant from the top of the class. getNetworkCreationData is static and
 * gets the accounts service from the Spring context rather than from an injected field, then lists
 * the tenant's cloud accounts.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstanceCreationDataService {
	/**
	 * Fallback values, used only when the cloud static data leaves the matching setting null or 0.
	 */
	public static final int DEFAULT_ROOT_VOLUME_SIZE_GB=32;
	public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_GB=200;
	public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB=2000;
	public static final int DEFAULT_AWS_VOLUME_IOPS=3000;
	public static final int DEFAULT_AWS_VOLUME_THROUGHPUT=250;
	public static final int DEFAULT_AZURE_DATA_VOLUME_SIZE_GB=1000;
	public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_GB=200;
	public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB=2000;
    public static final String DEFAULT_AZURE_DATA_VOLUME_TYPE = "Premium_LRS";
    public static final String DEFAULT_GCP_DATA_VOLUME_TYPE = "pd-ssd";
    public static final String DEFAULT_AWS_DATA_VOLUME_TYPE = "gp3";
    public static final int DEFAULT_SNAPSHOT_PERIOD = 24;
    public static final int DEFAULT_SNAPSHOT_RETENTION = 30;
    
	private final InstanceSettingsTemplateCRUDService istCRUDService;
	private final DatabaseAccessService dbService;
	private final FMApp fmApp;
	private final FQDNService<?, ?> fqdnService;

	@Autowired
	public InstanceCreationDataService(InstanceSettingsTemplateCRUDService istCRUDService, DatabaseAccessService dbService, FMApp fmApp, FQDNService<?, ?> fqdnService) {
		this.istCRUDService = istCRUDService;
		this.dbService = dbService;
		this.fmApp = fmApp;
		this.fqdnService = fqdnService;
	}

	/**
	 * Result holder with public fields. The lists start empty, and getInstanceCreationData never
	 * changes the encryption mode or the snapshot defaults, so they always keep these starting
	 * values.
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
        public int defaultDataVolumeThroughput;
        /**
         * Integer, so null can mean unset; static data never fills it, so it stays null unless the
         * cloud-specific fallback below sets it.
         */
        public Integer defaultRootVolumeSizeGB;

		public PublicProtoLogicalInstance.VolumeEncryptionMode defaultVolumesEncryptionMode = PublicProtoLogicalInstance.VolumeEncryptionMode.DEFAULT_KEY;
		
		public List<InstancesController.IdAndLabel> cloudInstanceTypes = new ArrayList<>();
		public String defaultCloudInstanceType;

		public List<InstancesController.IdAndLabel> dssImages = new ArrayList<>();
		public String defaultImageId;
		
		public boolean defaultEnableAutomatedSnapshot = true; // Automated snapshots are enabled by default
		public int defaultAutomatedSnapshotPeriod = DEFAULT_SNAPSHOT_PERIOD;
		public int defaultAutomatedSnapshotRetention = DEFAULT_SNAPSHOT_RETENTION;
	}

	public InstanceCreationData getInstanceCreationData(String tenantId) {
		FMSettings settings = fmApp.getFMSettings();
		InstanceCreationData ret = new InstanceCreationData();
		// Templates whose id starts with "ist-snap" are skipped, so they are never offered as
		// choices.
		for (InstanceSettingsTemplateDTO dto :istCRUDService.list(tenantId)) {
			// Hide snapshot IST
			if (dto.id.startsWith("ist-snap"))
				continue;
			ret.instanceSettingsTemplates.add(new InstancesController.IdAndLabel(dto.id, dto.label));
		}

		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		// The assert only runs when assertions are enabled; otherwise a tenant that is not found
		// goes on to getNetworks as null.
		assert tenant != null;
		for (VirtualNetwork vn : VirtualNetworksService.getNetworks(tenant, dbService)) {
			// A network without a public or private DNS zone gets null in its summary.
			String publicDnsZoneDomain = fqdnService.getPublicDnsZoneDomain(vn).orElse(null);
			String privateDnsZoneDomain = fqdnService.getPrivateDnsZoneDomain(vn).orElse(null);

			// On AWS the fifth argument is true only when the network has a second subnet id; on
			// every other cloud it is always true.
			switch (settings.cloud) {
			case AWS:
				ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), vn.getAwsSecondSubnetId() != null, publicDnsZoneDomain, privateDnsZoneDomain, vn.getDnsStrategy()));
				break;
			default:
				ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy(), true, publicDnsZoneDomain, privateDnsZoneDomain, vn.getDnsStrategy()));
				break;
			}
		}

		// Sublicenses are filtered by tenant id, passed as the positional parameter ?1.
		for (Sublicense sl : dbService.listResults(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant.id=?1", tenantId))
			ret.sublicenses.add(new InstancesController.SublicenseSummary(sl.getLabel(), sl.getId()));


		CloudStaticData csd = FMApp.getCloudStaticData(settings.cloud);
		// This line stores the list object held by the static data, not a copy, so a change made
		// through ret.dataVolumeTypes would reach that shared data.
		ret.dataVolumeTypes = csd.dataVolumeSettings.volumeTypes;
		ret.defaultDataVolumeType = csd.dataVolumeSettings.defaultVolumeType;
		ret.defaultDataVolumeSizeGB = csd.dataVolumeSettings.defaultVolumeSizeGB;
		ret.defaultDataVolumeSizeMaxGB = csd.dataVolumeSettings.defaultVolumeSizeMaxGB;
		ret.defaultDataVolumeIOPS = csd.dataVolumeSettings.defaultVolumeIOPS;
        ret.defaultDataVolumeThroughput = csd.dataVolumeSettings.defaultVolumeThroughput;

		// Fallback defaults when the cloud static data does not configure any
        if(ret.defaultDataVolumeType == null) {
            switch(settings.cloud) {
                case AWS:
                    ret.defaultDataVolumeType = DEFAULT_AWS_DATA_VOLUME_TYPE;
                    break;
                case AZURE:
                    ret.defaultDataVolumeType = DEFAULT_AZURE_DATA_VOLUME_TYPE;
                    break;
                case GCP:
                    ret.defaultDataVolumeType = DEFAULT_GCP_DATA_VOLUME_TYPE;
                    break;
            }
        }

        // For example, on AZURE a size of 0 becomes 1000, and on AWS or GCP it becomes 200.
        if (ret.defaultDataVolumeSizeGB == 0) {
            switch (settings.cloud) {
                case AWS:
                    ret.defaultDataVolumeSizeGB = DEFAULT_AWS_DATA_VOLUME_SIZE_GB;
                    break;
                case AZURE:
                    ret.defaultDataVolumeSizeGB = DEFAULT_AZURE_DATA_VOLUME_SIZE_GB;
                    break;
                case GCP:
                    ret.defaultDataVolumeSizeGB = DEFAULT_GCP_DATA_VOLUME_SIZE_GB;
                    break;
            }
        }

        // Only AWS and GCP have a maximum fallback (2000), so on AZURE a missing maximum stays 0.
        if(ret.defaultDataVolumeSizeMaxGB == 0) {
            switch(settings.cloud) {
                case AWS:
                    ret.defaultDataVolumeSizeMaxGB = DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB;
                    break;
                case GCP:
                    ret.defaultDataVolumeSizeMaxGB = DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB;
                    break;
            }
        }
		// AWS and AZURE get 32; on GCP the root size stays null.
		if(ret.defaultRootVolumeSizeGB == null) {
			switch(settings.cloud) {
				case AWS:
				case AZURE:
					ret.defaultRootVolumeSizeGB = DEFAULT_ROOT_VOLUME_SIZE_GB;
					break;
			}
		}

		// The IOPS fallback is AWS only: 0 becomes 3000 there, and stays 0 on other clouds.
		if(ret.defaultDataVolumeIOPS == 0) {
			switch(settings.cloud) {
				case AWS:
					ret.defaultDataVolumeIOPS = DEFAULT_AWS_VOLUME_IOPS;
					break;
			}
		}

		// The throughput fallback is AWS only: 0 becomes 250 there, and stays 0 elsewhere.
		if(ret.defaultDataVolumeThroughput == 0) {
			switch(settings.cloud) {
				case AWS:
					ret.defaultDataVolumeThroughput = DEFAULT_AWS_VOLUME_THROUGHPUT;
					break;
			}
		}

		// The instance types are turned into id/label pairs.
		for (CloudStaticData.CloudInstanceType ii : csd.instanceTypesSettings.cloudInstanceTypes  )
			ret.cloudInstanceTypes.add(new InstancesController.IdAndLabel(ii.id, ii.label));

		// The default is copied as it is, with no check that it appears in the list above.
		ret.defaultCloudInstanceType = csd.instanceTypesSettings.defaultCloudInstanceType;

		// The images settings are looked up here and again for the default id below, both times
		// for the same cloud.
		for (InstanceImagesSettings.InstanceImage ii : FMApp.getInstanceImagesSettings(settings.cloud).images  )
			ret.dssImages.add(new InstancesController.IdAndLabel(ii.id, ii.label));

		ret.defaultImageId = FMApp.getInstanceImagesSettings(settings.cloud).defaultImageId;
		
		return ret;
	}

	public static class NetworkCreationData {
		public List<InstancesController.IdAndLabel> accounts = new ArrayList<>();
	}


	/**
	 * Because the method is static, it cannot use the injected fields, so it looks up
	 * CloudAccountsService from the Spring context on each call.
	 */
	public static NetworkCreationData getNetworkCreationData(Tenant tenant) {
		CloudAccountsService cloudAccountsService = SpringUtils.getBean(CloudAccountsService.class);

		NetworkCreationData data = new NetworkCreationData();
		for (CloudAccount cloudAccount : cloudAccountsService.getAccounts(tenant)) {
			data.accounts.add(new InstancesController.IdAndLabel(cloudAccount.getId(), cloudAccount.getLabel()));
		}
		return data;
	}
}
