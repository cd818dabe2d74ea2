/*
 * Asks the Azure image cache service to cache every configured Azure instance image for the region
 * set in the instance settings. Each image is handled on its own: a failure is printed and logged
 * as a warning, and the loop goes on. The command returns 0 whatever the outcome.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.azure.AzureImageCacheService;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Loops through all the Azure instance images and triggers their caching process.
 *
 */
public class CacheAzureVHDImages extends FMInternalCLICommand {

    /**
     * Filled by the autowire step in execute, so it is only set when the command runs through
     * execute.
     */
    @Autowired
    private AzureImageCacheService imageCacheService;

    /**
     * Empty, so usage shows only the command name.
     */
    private final static String[] ARG_NAMES = new String[]{};

    @Override
    public String getUsageCommandName() {
        return "cache-azure-vhd-images";
    }

    @Override
    public String description() {
        return "Run the caching step for all DSS versions sources in VHDs.";
    }

    @Override
    public String[] getUsageCommandArgs() {
        return ARG_NAMES;
    }

    @Override
    public int executeCommand(CommandLine commandLine) {
        InstanceImagesSettings instanceImagesSettings = FMApp.getInstanceImagesSettings(Cloud.AZURE);
        for (InstanceImagesSettings.InstanceImage image : instanceImagesSettings.images) {
            logger.infoV("Start caching of image id=%s label=%s", image.id, image.label);
            // The image reference is chosen by the instance's Azure region, which comes from the
            // fmSettings that execute loaded.
            InstanceImagesSettings.AzureInstanceImageReference reference = image.getAzureImageReferenceForRegion(fmSettings.azureSettings.regionId);
            try {
                String azureImageResourceId = imageCacheService.cacheAndGetVirtualMachineCustomImage(fmSettings, reference);
                logger.infoV("Image id=%s label=%s cached at %s", image.id, image.label, azureImageResourceId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.warnV("Caching of image id=%s label=%s failed", image.id, image.label);
            }
        }
        return 0;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cli");

}
