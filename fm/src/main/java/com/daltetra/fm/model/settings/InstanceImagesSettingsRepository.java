/*
 * Reads and writes the instance-images catalogue for one cloud. getAll reads the first existing
 * file among a user-forced resource, an auto-updated file and the kit resource. update writes only
 * the auto-updated file, so a user-forced file still takes precedence after an update.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.fm.server.FMApp;

import java.io.File;
import java.io.IOException;

public class InstanceImagesSettingsRepository {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.images");

    private final Cloud cloud;

    public static InstanceImagesSettingsRepository of(Cloud cloud) {
        return new InstanceImagesSettingsRepository(cloud);
    }

    /**
     * The configured cloud's repository, as the bean the cloud instance services are given.
     */
    public InstanceImagesSettingsRepository() {
        // Takes the cloud from the current FM settings. That cloud must be set, or every later
        // call fails on cloud.instanceImagesFilename.
        this(FMApp.getFMSettingsUnsafe().cloud);
    }

    private InstanceImagesSettingsRepository(Cloud cloud) {
        this.cloud = cloud;
    }

    public void update(InstanceImagesSettings instanceImagesSettings) throws IOException {
        final File targetFile = getAutoUpdatedInstanceImagesFile();
        DKUFileUtils.mkdirsParent(targetFile);
        File backupFile = null;
        if (targetFile.isFile()) {
            // The timestamp in the name keeps earlier backups from being overwritten by later
            // ones.
            backupFile = new File(targetFile.getParent(), targetFile.getName() + "-backup-" + DKUDateUtils.isoFormatFileFriendlyLocalNow());
            FileUtils.copyFile(targetFile, backupFile);
        }
        logger.info("Saving new instance images at " + targetFile);

        DKUFileUtils.writeFileUTF8(targetFile, JSON.pretty(instanceImagesSettings));

        // A backup identical to the new content is deleted, so backups remain only when the
        // catalogue actually changed.
        if (backupFile != null && FileUtils.contentEquals(targetFile, backupFile)) {
            backupFile.delete();
        } else if (backupFile != null) {
            logger.info("Backed up previous instance images at " + backupFile);
        }
    }
    
    public InstanceImagesSettings getAll() throws IOException {
        // Only the first existing file is parsed. The kit file is read without an existence check.
        File userFile = DKUApp.getUserResourceFile(cloud.instanceImagesFilename);
        File autoUpdatedFile = getAutoUpdatedInstanceImagesFile();
        File kitFile = DKUApp.getResourceFile(cloud.instanceImagesFilename);
        if (userFile.isFile()) {
            logger.info("Reading instance images from user-forced location: " + userFile);
            return JSON.parseFile(userFile, InstanceImagesSettings.class);
        }
        if (autoUpdatedFile.isFile()) {
            logger.info("Reading instance images from auto-update location: " + autoUpdatedFile);
            return JSON.parseFile(autoUpdatedFile, InstanceImagesSettings.class);
        }
        logger.info("Reading instance images from kit: " + kitFile);
        return JSON.parseFile(kitFile, InstanceImagesSettings.class);
    }

    private File getAutoUpdatedInstanceImagesFile() {
        // The directory includes the product version, so files auto-updated under another version
        // are not read.
        return DKUApp.getUserResourceFile("auto-updated-images", "fm-" + FMApp.getDSSVersion().product_version, cloud.instanceImagesFilename);
    }
}
