/*
 * A catalogue of instance images, each holding per-cloud, per-region image references, plus a
 * default image id. get finds an image by id. The InstanceImage methods then resolve a region to
 * an AWS AMI, an Azure reference or a GCP image id. Each lookup scans its list in order, returns
 * the first match and throws IllegalArgumentException when nothing matches.
 */
package com.daltetra.fm.model.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InstanceImagesSettings {

    /**
     * An empty region makes this entry a fallback in getGCPCIIdForRegion.
     */
    static class GCPCI {
        public String region;
        public String gcpCIId;
    }

    /**
     * Region-specific entries are used through imageId or vhdUrl. imageUrn and vhdUrl also serve
     * as region-independent defaults.
     */
    static class AzureMI {
        public String region;
        public String imageId;
        public String imageUrn;

        public String vhdUrl;
        public AzureImageMetadata metadata;
    }

    public static class AzureImageMetadata {
        public String publisher;
        public String offer;
        public String SKU;
        public String version;
        public String imageNameSuffix;
    }

    public static class AWSAMI {
        public String region;
        public String awsAMIId;
    }

    public static enum AzureImageType {
        URN, RESOURCE_ID, VHD;
    }

    public static class AzureInstanceImageReference {
        public String reference;
        public AzureImageType type;

        public AzureImageMetadata azureImageMetadata = null;

        public AzureInstanceImageReference(String reference, AzureImageType type) {
            super();
            this.reference = reference;
            this.type = type;
            this.azureImageMetadata = null;
        }

        public AzureInstanceImageReference(String reference, AzureImageType type, AzureImageMetadata metadata) {
            this.reference = reference;
            this.type = type;
            this.azureImageMetadata = metadata;
        }
    }

    public static class InstanceImage {
        public String id;
        public String label;

        public List<AWSAMI> awsAMIs = new ArrayList<>();
        public List<AzureMI> azureMIs = new ArrayList<>();
        public List<GCPCI> gcpCIs = new ArrayList<>();

        /**
         * Exact region match only, first entry wins. region must be non-null, because equals is
         * called on it.
         */
        public String getAMIIdForRegion(String region) {
            for (AWSAMI ami : awsAMIs) {
                if (region.equals(ami.region)) {
                    return ami.awsAMIId;
                }
            }

            throw new IllegalArgumentException("No known AMI id for image id: " + id + " in region " + region);
        }

        /**
         * First pass: an entry for this exact region, taking imageId over vhdUrl. An entry with
         * both blank is skipped. Second pass: the first entry of any region with a non-blank URN,
         * or else a VHD. For example, with entries {westeurope, blank imageId} and {eastus,
         * imageUrn "urn-a"}, asking for westeurope returns "urn-a" as type URN.
         */
        public AzureInstanceImageReference getAzureImageReferenceForRegion(String region) {
            // As a region-specific image
            for (AzureMI ami : azureMIs) {
                // The null check stops entries without a region from matching a null region here.
                // They can still match in the default pass.
                if (Objects.equals(region, ami.region) && (ami.region != null)) {
                    if (StringUtils.isNotBlank(ami.imageId)) {
                        // We have a dedicated image id for this region
                        return new AzureInstanceImageReference(ami.imageId, AzureImageType.RESOURCE_ID);
                    } else if (StringUtils.isNotBlank(ami.vhdUrl)) {
                        return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
                    }
                }
            }
            // As a default
            for (AzureMI ami : azureMIs) {
                if (StringUtils.isNotBlank(ami.imageUrn)) {
                    return new AzureInstanceImageReference(ami.imageUrn, AzureImageType.URN);
                } else if (StringUtils.isNotBlank(ami.vhdUrl)) {
                    // This VHD will get downloaded from server using public information, copied to customer storage account,
                    //  and created as a private managed Image to tenant (globally).
                    return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
                }
            }
            throw new IllegalArgumentException("No known MI id or URN for image id: " + id + " in region " + region);
        }

        /**
         * Returns the imageId of the first exact match even when it is blank or null.
         */
        public String getAzureImageIdForRegion(String region) {
            for (AzureMI ami : azureMIs) {
                if (region.equals(ami.region)) {
                    return ami.imageId;
                }
            }

            throw new IllegalArgumentException("No known MI id for image id: " + id + " in region " + region);
        }

        /**
         * Four passes in priority order: exact region, region starting with an entry's region, an
         * entry with an empty region, then an entry for "eu". A null or blank region becomes "",
         * so only the last two passes can match it. For example, "europe-west1-b" matches an entry
         * for "europe-west1" in the second pass.
         */
        public String getGCPCIIdForRegion(String region) {
            String regionNN = StringUtils.defaultIfBlank(region, "");
            for (GCPCI ami : gcpCIs) {
                if (regionNN.equals(ami.region)) {
                    return ami.gcpCIId;
                }
            }
            for (GCPCI ami : gcpCIs) {
                // The first listed prefix wins, not the longest one.
                if (!StringUtils.isEmpty(ami.region) && regionNN.startsWith(ami.region)) {
                    return ami.gcpCIId;
                }
            }
            for (GCPCI ami : gcpCIs) {
                if (StringUtils.isEmpty(ami.region)) {
                    return ami.gcpCIId;
                }
            }
            for (GCPCI ami : gcpCIs) {
                if ("eu".equals(ami.region)) {
                    return ami.gcpCIId;
                }
            }

            throw new IllegalArgumentException("No known CI id for image id: " + id + " in region " + region);
        }
    }

    /**
     * Linear search by id. Every image must have a non-null id, since equals is called on it.
     */
    public InstanceImage get(String id) {
        for (InstanceImage ii : images) {
            if (ii.id.equals(id)) {
                return ii;
            }
        }
        throw new IllegalArgumentException("Unknown image id: " + id);
    }

    public List<InstanceImage> images = new ArrayList<>();
    public String defaultImageId;
}
