/*
 * Pre-caches each configured Azure instance image in the region of each virtual network stored in
 * the database. The command reads the Azure image settings and all virtual network rows, then
 * calls the image cache service once per image and network pair. Each call uses that network's
 * cloud account and the inherited fmSettings. A failure for one pair is logged and the loop moves
 * on to the next pair.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.azure.AzureImageCacheService;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;

public class CacheAzureVHDImages extends FMInternalCLICommand {

    @Autowired
    private AzureImageCacheService imageCacheService;

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * The command takes no positional arguments, so its usage line lists none.
     */
    private static final String[] ARG_NAMES = {};

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cli");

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
        InstanceImagesSettings instanceImagesSettings =
            FMApp.getInstanceImagesSettings(Cloud.AZURE);

        // List all vnets
        List<VirtualNetwork> virtualNetworks = dbService.listResults(VirtualNetwork.class,
                "SELECT vn FROM virtualnetwork vn");

        // Then perform the caching
        for(final InstanceImagesSettings.InstanceImage image : instanceImagesSettings.images) {
            for (VirtualNetwork virtualNetwork : virtualNetworks) {
                logger.infoV("Start caching of image id=%s label=%s vn=%s region=%s", image.id, image.label, virtualNetwork.getLabel(),
                    virtualNetwork.getAzureRegion());

                // The image reference is resolved from the network's region, so each region gets
                // its own reference for the same image.
                InstanceImagesSettings.AzureInstanceImageReference reference =
                    image.getAzureImageReferenceForRegion(virtualNetwork.getAzureRegion());

                // Each pair has its own try block, so a failed cache call is logged as a warning
                // with its region and the remaining pairs still run.
                try {
                    String azureImageResourceId = imageCacheService.cacheAndGetVirtualMachineCustomImage(virtualNetwork.getCloudAccountOrVirtualCloudAccount(),
                        fmSettings, reference, virtualNetwork.getAzureRegion(), null);
                    logger.infoV("Image id=%s label=%s cached at %s", image.id, image.label, azureImageResourceId);
                } catch (Exception e) {
                    logger.warnV(e, "Caching of image id=%s label=%s region=%s failed",
                        image.id, image.label, virtualNetwork.getAzureRegion());
                }
            }
        }
        // Returns 0 even when every caching call failed or when there are no images or networks;
        // failures appear only in the log.
        return 0;
    }

}
