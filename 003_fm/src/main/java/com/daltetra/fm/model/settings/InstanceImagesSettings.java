/*
 * Holds the catalogue of instance images and resolves, for an image and a region, the cloud image
 * identifier to use. The top-level get picks an InstanceImage by id, and that image's per-cloud
 * lookups scan its AWSAMI, AzureMI or GCPCI list, first for a region match and then through
 * fallbacks that differ per lookup. AzureInstanceImageReference pairs the chosen string with an
 * AzureImageType so callers know whether it is a URN, a resource id or a VHD URL. Each lookup
 * returns the first matching entry in list order and throws IllegalArgumentException when nothing
 * fits.
 */
package com.daltetra.fm.model.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InstanceImagesSettings {

    public static class AWSAMI {
        public String region;
        public String awsAMIId;
    }


    public static class AzureImageMetadata {
        public String publisher;
        public String offer;
        public String SKU;

        public String version;

        public String imageNameSuffix;
    }
    public enum AzureImageType {
        URN,
        RESOURCE_ID,
        VHD
    }
    public static class AzureInstanceImageReference {
        public String reference;
        public AzureImageType type;
        /**
         * Stays null for URN and resource-id references; only the VHD branches below pass metadata
         * through.
         */
        public AzureImageMetadata azureImageMetadata = null;

        public AzureInstanceImageReference(String reference, AzureImageType type) {
            this.reference = reference;
            this.type = type;
            this.azureImageMetadata = null;
        }

        public AzureInstanceImageReference(String reference, AzureImageType type, AzureImageMetadata azureImageMetadata) {
            this.reference = reference;
            this.type = type;
            this.azureImageMetadata = azureImageMetadata;
        }
    }

    static class AzureMI {
        public String region;
        public String imageId;
        public String imageUrn;
        public String vhdUrl;
        public AzureImageMetadata metadata;

    }

    public static class GCPCI {
        public String region;
        public String gcpCIId;
    }

    public static class InstanceImage {
        public String id;

        public String label;

        public List<AWSAMI> awsAMIs = new ArrayList<>();

        public List<AzureMI> azureMIs = new ArrayList<>();

        public List<GCPCI> gcpCIs = new ArrayList<>();

        /**
         * region must be non-null because it is the receiver of equals; the first entry with an
         * exactly equal region wins.
         */
        public String getAMIIdForRegion(String region) {
            for (AWSAMI ami : this.awsAMIs) {
                if (region.equals(ami.region)) {
                    return ami.awsAMIId;
                }
            }

            throw new IllegalArgumentException("No known AMI id for image id: " + this.id + " in region " + region);
        }

        /**
         * First pass: an entry whose non-null region equals the argument yields its resource id,
         * or else its VHD URL with metadata; a URN is not used there. Second pass, ignoring
         * region: the first entry with a URN, or else a VHD URL, is used. Example: for "westus"
         * with entries [eastus, URN U] and [westus, blank imageId, VHD V], the first pass returns
         * V as VHD; for "northeurope" the second pass returns U as URN.
         */
        public AzureInstanceImageReference getAzureImageReferenceForRegion(String region) {
            for (AzureMI ami : this.azureMIs) {
                if (Objects.equals(region, ami.region)) {
                    if (ami.region != null) {
                        if (StringUtils.isNotBlank(ami.imageId)) {
                            return new AzureInstanceImageReference(ami.imageId, AzureImageType.RESOURCE_ID);
                        }
                        if (StringUtils.isNotBlank(ami.vhdUrl)) {
                            return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
                        }
                    }
                }
            }
            for (AzureMI ami : this.azureMIs) {
                if (StringUtils.isNotBlank(ami.imageUrn)) {
                    return new AzureInstanceImageReference(ami.imageUrn, AzureImageType.URN);
                }
                if (StringUtils.isNotBlank(ami.vhdUrl)) {
                    return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
                }
            }

            throw new IllegalArgumentException("No known MI id or URN for image id: " + this.id + " in region " + region);
        }

        /**
         * Unlike the reference lookup there is no fallback: the first entry with an equal region
         * returns its imageId as stored, even if that is null or blank.
         */
        public String getAzureImageIdForRegion(String region) {
            for (AzureMI ami : this.azureMIs) {
                if (region.equals(ami.region)) {
                    return ami.imageId;
                }
            }

            throw new IllegalArgumentException("No known MI id for image id: " + this.id + " in region " + region);
        }

        public String getGCPCIIdForRegion(String region) {

            // A null or blank region becomes "", so the exact pass can still match an entry whose
            // region is "", and startsWith below never receives null.
            String regionNN = StringUtils.defaultIfBlank(region, "");

            for (GCPCI ami : this.gcpCIs) {
                if (regionNN.equals(ami.region)) {
                    return ami.gcpCIId;
                }
            }

            for (GCPCI ami : this.gcpCIs) {
                // Prefix pass: an entry with region "europe" matches a requested "europe-west1".
                // Empty regions are skipped here because "" would prefix every request.
                if (! StringUtils.isEmpty(ami.region) && regionNN.startsWith(ami.region)) {
                    return ami.gcpCIId;
                }
            }

            // An entry with a null or empty region acts as the catch-all default.
            for (GCPCI ami : this.gcpCIs) {
                if (StringUtils.isEmpty(ami.region)) {
                    return ami.gcpCIId;
                }
            }

            // Last resort is an entry whose region is exactly "eu", used even when the request
            // does not start with it.
            for (GCPCI ami : this.gcpCIs) {
                if ("eu".equals(ami.region)) {
                    return ami.gcpCIId;
                }
            }

            throw new IllegalArgumentException("No known CI id for image id: " + this.id + " in region " + region);
        }
    }

    public List<InstanceImage> images = new ArrayList<>();

    public String defaultImageId;

    /**
     * With duplicate ids the first listed image wins; an unknown id throws rather than returning
     * null.
     */
    public InstanceImage get(String id) {
        for (InstanceImage ii : this.images) {
            if (ii.id.equals(id)) {
                return ii;
            }
        }

        throw new IllegalArgumentException("Unknown image id: " + id);
    }
}
