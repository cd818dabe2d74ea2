/*
 * Catalogue of instance images, each with lists of per-region entries for AWS, Azure and GCP. The
 * lookup methods resolve an image id or a region to one entry. Each throws
 * IllegalArgumentException when nothing matches rather than returning null, though
 * getAzureImageIdForRegion can still return a null id.
 */
package com.daltetra.fm.model.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InstanceImagesSettings {
	public List<InstanceImage> images = new ArrayList<>();
	public String defaultImageId;

	/**
	 * Linear scan. The first image whose id equals the argument wins, and duplicates after it are
	 * never returned.
	 */
	public InstanceImage get(String id) {
		for (InstanceImage ii : images) {
			if (ii.id.equals(id)) return ii;
		}
		throw new IllegalArgumentException("Unknown image id: " + id);
	}

	public static class InstanceImage {
		public String id;
		public String label;
		public List<AWSAMI> awsAMIs = new ArrayList<>();
		public List<AzureMI> azureMIs = new ArrayList<>();
		public List<GCPCI> gcpCIs = new ArrayList<>();

		/**
		 * The region argument must be non-null. Entries with a null region never match it.
		 */
		public String getAMIIdForRegion(String region) {
			for (AWSAMI ami : awsAMIs) {
				if (region.equals(ami.region)) return ami.awsAMIId;
			}
			throw new IllegalArgumentException("No known AMI id for image id: " + id + " in region " + region);
		}

		/**
		 * Two passes. The first considers only entries whose non-null region equals the argument:
		 * it prefers imageId as RESOURCE_ID, then vhdUrl as VHD with metadata, and skips an entry
		 * that has neither. The second pass ignores region and ignores imageId: the first entry
		 * with an imageUrn gives URN, otherwise vhdUrl gives VHD. Example: for "westeurope" with
		 * entries [{northeurope, imageId X}, {null, imageUrn U}], pass one finds nothing, and in
		 * pass two the first entry has neither URN nor VHD, so the result is URN U.
		 */
		public AzureInstanceImageReference getAzureImageReferenceForRegion(String region) {
			for (AzureMI ami : azureMIs) {
				if (Objects.equals(region, ami.region) && ami.region != null) {
					if (StringUtils.isNotBlank(ami.imageId)) {
						return new AzureInstanceImageReference(ami.imageId, AzureImageType.RESOURCE_ID);
					} else if (StringUtils.isNotBlank(ami.vhdUrl)) {
						return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
					}
				}
			}
			
			for (AzureMI ami : azureMIs) {
				if (StringUtils.isNotBlank(ami.imageUrn)) {
					return new AzureInstanceImageReference(ami.imageUrn, AzureImageType.URN);
				} else if (StringUtils.isNotBlank(ami.vhdUrl)) {
					return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
				}
			}
			throw new IllegalArgumentException("No known MI id or URN for image id: " + id + " in region " + region);
		}

		/**
		 * Returns imageId of the first exact region match even when that entry only has imageUrn
		 * or vhdUrl, so the result can be null or blank.
		 */
		public String getAzureImageIdForRegion(String region) {
			for (AzureMI ami : azureMIs) {
				if (region.equals(ami.region)) return ami.imageId;
			}
			throw new IllegalArgumentException("No known MI id for image id: " + id + " in region " + region);
		}

		/**
		 * A null or blank region becomes "", so the exact pass matches only entries whose region
		 * is "", and the prefix pass can never match. Example: "europe-west1" with entries [{us,
		 * A}, {eu, B}] has no exact match, then the prefix "eu" matches, giving B. The final "eu"
		 * pass is reached only when the argument does not start with "eu" and no entry has an
		 * empty region.
		 */
		public String getGCPCIIdForRegion(String region) {
			String regionNN = StringUtils.defaultIfBlank(region, "");

			// Try an exact region match
			for (GCPCI ami : gcpCIs) {
				if (regionNN.equals(ami.region)) {
					return ami.gcpCIId;
				}
			}

			// Try a prefix region match
			for (GCPCI ami : gcpCIs) {
				if (!StringUtils.isEmpty(ami.region) && regionNN.startsWith(ami.region)) {
					return ami.gcpCIId;
				}
			}

			// Try an empty region match
			for (GCPCI ami : gcpCIs) {
				if (StringUtils.isEmpty(ami.region)) {
					return ami.gcpCIId;
				}
			}

			// Try fallback to Europe
			for (GCPCI ami : gcpCIs) {
				if ("eu".equals(ami.region)) {
					return ami.gcpCIId;
				}
			}

			throw new IllegalArgumentException("No known CI id for image id: " + id + " in region " + region);
		}
	}

	/**
	 * Package-private, yet reachable through the public list fields of InstanceImage.
	 */
	static class AWSAMI {
		public String region; // nullable
		public String awsAMIId;
	}

	public static class AzureInstanceImageReference {
		public String reference; // imageId, imageUrn or vhdUrl
		public AzureImageType type;
		/**
		 * The initialiser is redundant, because both constructors assign this field. Only the VHD
		 * cases in getAzureImageReferenceForRegion pass metadata.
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

	static class AzureMI {
		public String region; // nullable
		public String imageId;
		public String imageUrn;
		public String vhdUrl;
		public AzureImageMetadata metadata;
	}

	static class GCPCI {
		public String region; // nullable
		public String gcpCIId;
	}
}
