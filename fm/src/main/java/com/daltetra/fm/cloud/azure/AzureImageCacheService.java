/*
 * Returns the Azure resource ID of a cached copy of a VM image, and imports the image first if
 * Azure does not hold it yet. The cache method in the settings picks one of two forms: a managed
 * image or a shared image gallery version. Both paths build the resource ID from the subscription,
 * the cache resource group and names derived from the install ID and image metadata, then look the
 * ID up through the hosting Azure client. If it is absent, they run an external Python import
 * script while holding this instance's lock.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.microsoft.azure.management.compute.GalleryImageVersion;
import com.microsoft.azure.management.compute.VirtualMachineCustomImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureImageCacheService {
    /**
     * Supplies the Azure management client used for every image lookup below.
     */
    @Autowired
    private AzureClientService clientService;

    public String cacheAndGetVirtualMachineCustomImage(FMSettings settings, InstanceImagesSettings.AzureInstanceImageReference reference)
        throws IOException, InterruptedException {
        String imageCacheResourceGroup = settings.azureSettings.VHDCacheResourceGroup;
        // When no cache resource group is configured, the resource group of the VM running this
        // process is used. If the metadata call fails it yields an empty JSON object, and
        // getJSONObject("compute") then throws a JSONException.
        if (imageCacheResourceGroup == null || imageCacheResourceGroup.isEmpty()) {
            logger.info("Azure image cache resource group not configured, use the default from VM metadata.");
            JSONObject instanceMetadata = AzureInstanceMetadataReader.getInstanceMetadata();
            imageCacheResourceGroup = instanceMetadata.getJSONObject("compute").getString("resourceGroupName");
        }
        // Stays empty; the same map is passed to whichever import command runs.
        Map<String, String> importCommandEnv = new HashMap<>();

        // For example, install ID "abc" and suffix "-img.1" give "fm_cache_abc-img.1".
        String azureManagedImageName = "fm_cache_" + DKUApp.getInstallId() + reference.azureImageMetadata.imageNameSuffix;
        // The character class matches dots, pipes and hyphens, so "fm_cache_abc-img.1" becomes the
        // temporary disk name "fm_cache_abc_img_1".
        String azureManagedDiskName = azureManagedImageName.replaceAll("[\\.|-]", "_");
        String azureManagedImageResourceId;
        String[] importCommand;
        // Any cache method other than the two handled cases falls to default and returns null
        // without importing.
        switch(settings.azureSettings.VHDCacheMethod) {
            case MANAGED_IMAGE:
                // The ID is built before the lookup, so the same value is returned whether the
                // image already existed or was just imported.
                azureManagedImageResourceId = "/subscriptions/" + settings.azureSettings.subscription + "/resourceGroups/" + imageCacheResourceGroup + "/providers/Microsoft.Compute/images/" + azureManagedImageName;
                VirtualMachineCustomImage managedImage;
                managedImage = clientService.getFMHostingAzure().virtualMachineCustomImages().getByResourceGroup(imageCacheResourceGroup, azureManagedImageName);
                if (managedImage == null) {
                    // The second lookup inside the lock stops a caller that waited on the lock
                    // from importing an image another caller has just created.
                    synchronized (this) {
                        managedImage = clientService.getFMHostingAzure().virtualMachineCustomImages().getByResourceGroup(imageCacheResourceGroup, azureManagedImageName);
                        if (managedImage == null) {
                            importCommand = new String[]{
                                    DKUApp.getBaseFolder() + "/bin/python",
                                    DKUApp.getInstallFolder() + "/scripts/azure-import-vhd-to-managed-image.py",
                                    "--locations", settings.azureSettings.regionId,
                                    "--temporary-disk-name", azureManagedDiskName,
                                    "--temporary-resource-group", imageCacheResourceGroup,
                                    "--auth-from-fm-config", DKUApp.getBaseFolder() + "/config/settings.json",
                                    "--tags", "FMSourceInstallId=" + DKUApp.getInstallId(),
                                    reference.reference,
                                    azureManagedImageResourceId
                            };
                            logger.infoV("Run import command: %s", String.join(" ", importCommand));
                            // The script receives the source reference and the target resource ID
                            // as its last two arguments; its output is only logged.
                            DKUtils.ExecutionResults executionResults = DKUtils.execAndGetOutputAndErrors(importCommand, importCommandEnv);
                            logger.infoV("Import command stdout: %s", executionResults.out);
                            logger.infoV("Import command stderr: %s", executionResults.err);
                            // A non-zero exit code throws, so the caller gets no resource ID for
                            // an image that failed to import.
                            if (executionResults.rv != 0) {
                                throw new IllegalArgumentException("VHD import to managed image failed with returncode=" + executionResults.rv);
                            }
                        }
                    }
                }
                break;
            case SHARED_IMAGE_GALLERY:
                // One gallery per install; the image definition is publisher-offer-SKU, so "p",
                // "o", "s" give "p-o-s", and the version is the image metadata version.
                String azureGalleryName = "fm_cache_" + DKUApp.getInstallId();
                String azureImageDefinitionName = reference.azureImageMetadata.publisher + "-" + reference.azureImageMetadata.offer + "-" + reference.azureImageMetadata.SKU;
                String azureImageVersionName = reference.azureImageMetadata.version;
                azureManagedImageResourceId = "/subscriptions/" + settings.azureSettings.subscription
                        + "/resourceGroups/" + imageCacheResourceGroup
                        + "/providers/Microsoft.Compute/galleries/" + azureGalleryName
                        + "/images/" + azureImageDefinitionName
                        + "/versions/" + azureImageVersionName;
                GalleryImageVersion azureImageVersion;
                azureImageVersion = clientService.getFMHostingAzure().galleryImageVersions().getByGalleryImage(imageCacheResourceGroup, azureGalleryName, azureImageDefinitionName, azureImageVersionName);
                // An existing version skips the lock entirely, so lookups of cached images never
                // wait on an import in progress.
                if (azureImageVersion != null) break;
                synchronized (this) {
                    azureImageVersion = clientService.getFMHostingAzure().galleryImageVersions().getByGalleryImage(imageCacheResourceGroup, azureGalleryName, azureImageDefinitionName, azureImageVersionName);
                    if (azureImageVersion == null) {
                        // Same script as the managed image path, plus the publisher, offer and
                        // SKU, which the gallery image definition is named after.
                        importCommand  = new String[]{
                                DKUApp.getBaseFolder() + "/bin/python",
                                DKUApp.getInstallFolder() + "/scripts/azure-import-vhd-to-managed-image.py",
                                "--locations", settings.azureSettings.regionId,
                                "--temporary-disk-name", azureManagedDiskName,
                                "--temporary-resource-group", imageCacheResourceGroup,
                                "--auth-from-fm-config", DKUApp.getBaseFolder() + "/config/settings.json",
                                "--azure-publisher", reference.azureImageMetadata.publisher,
                                "--azure-offer", reference.azureImageMetadata.offer,
                                "--azure-sku", reference.azureImageMetadata.SKU,
                                "--tags", "FMSourceInstallId=" + DKUApp.getInstallId(),
                                reference.reference,
                                azureManagedImageResourceId
                        };
                        logger.infoV("Run import command: %s", String.join(" ", importCommand));
                        DKUtils.ExecutionResults executionResults = DKUtils.execAndGetOutputAndErrors(importCommand, importCommandEnv);
                        logger.infoV("Import command stdout: %s", executionResults.out);
                        logger.infoV("Import command stderr: %s", executionResults.err);
                        if (executionResults.rv != 0) {
                            throw new IllegalArgumentException("VHD import to managed image failed with returncode=" + executionResults.rv);
                        }
                    }
                }
                break;
            default:
                azureManagedImageResourceId = null;
                break;
        }
        return azureManagedImageResourceId;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.imagecache");
}
