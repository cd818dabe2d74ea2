/*
 * Plain settings holders for per-cloud static data: data volume types with default sizing values,
 * and cloud instance types with a default id. All fields are public and mutable, and the lists
 * start empty.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.fm.server.instances.InstancesController;

import java.util.ArrayList;
import java.util.List;

public class CloudStaticData {
	public DataVolumeSettings dataVolumeSettings = new DataVolumeSettings();
	public InstanceTypesSettings instanceTypesSettings  = new InstanceTypesSettings();
	
	public static class DataVolumeSettings {
		public List<InstancesController.IdAndLabel> volumeTypes = new ArrayList<>();
		public String defaultVolumeType;
		public int defaultVolumeSizeGB;
		public int defaultVolumeSizeMaxGB;
		public int defaultVolumeIOPS = 100;
		public double defaultOverCapacityRatio = 0.7;
		public double defaultGrowthFactor = 1.4;
	}

	public static class InstanceTypesSettings {
		public List<CloudInstanceType> cloudInstanceTypes = new ArrayList<>();
		public String defaultCloudInstanceType;

		/**
		 * Scans the list in order and returns the first entry whose id equals the argument
		 * exactly, so with duplicates the earliest wins. When nothing matches, including a null
		 * argument, it throws IllegalArgumentException instead of returning null.
		 */
		public CloudInstanceType getById(String id) {
			for (CloudInstanceType cit : cloudInstanceTypes) {
				if (cit.id.equals(id)) return cit;
			}
			throw new IllegalArgumentException("Unknown cloud instance type: " + id);
		}
	}

	public static class CloudInstanceType {
		public String id;
		public String label;
	}
}
