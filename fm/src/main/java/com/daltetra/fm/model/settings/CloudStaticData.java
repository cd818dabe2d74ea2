/*
 * Plain settings holders listing the cloud instance types and the data volume options with their
 * defaults; the only logic is the lookup of an instance type by id.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.fm.server.instances.InstancesController;

import java.util.ArrayList;
import java.util.List;

public class CloudStaticData {

    public DataVolumeSettings dataVolumeSettings = new DataVolumeSettings();

    public InstanceTypesSettings instanceTypesSettings = new InstanceTypesSettings();

    public static class CloudInstanceType {
        public String id;
        public String label;
    }

    public static class InstanceTypesSettings {
        public List<CloudInstanceType> cloudInstanceTypes = new ArrayList<>();

        public String defaultCloudInstanceType;


        /**
         * Returns the first entry with an equal id and throws IllegalArgumentException for an
         * unknown id instead of returning null.
         */
        public CloudInstanceType getById(String id) {
            for (CloudInstanceType cit : this.cloudInstanceTypes) {
                if (cit.id.equals(id)) {
                    return cit;
                }
            }

            throw new IllegalArgumentException("Unknown cloud instance type: " + id);
        }
    }

    public static class DataVolumeSettings {
        public List<InstancesController.IdAndLabel> volumeTypes = new ArrayList<>();

        public String defaultVolumeType;

        /**
         * Unset int defaults stay 0; only the two double fields below start with non-zero values.
         */
        public int defaultVolumeSizeGB;
        public int defaultVolumeSizeMaxGB;

        public int defaultVolumeIOPS;
        public int defaultVolumeThroughput;

        public double defaultOverCapacityRatio = 0.7;

        public double defaultGrowthFactor = 1.4;
    }
}
