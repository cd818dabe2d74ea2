/*
 * Reads and writes the instance images JSON for one cloud. getAll takes the first existing file
 * among a user-forced resource, an auto-updated copy under a version-specific folder, and the kit
 * resource. update writes only the auto-updated copy, so an existing user file still overrides it
 * on the next getAll. The images file name comes from the Cloud constant.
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
	private final FMSettings.Cloud cloud;

	/**
	 * Each call builds a new repository, and the only state it holds is the cloud.
	 */
	public static InstanceImagesSettingsRepository of(FMSettings.Cloud cloud) {
		return new InstanceImagesSettingsRepository(cloud);
	}

	private InstanceImagesSettingsRepository(FMSettings.Cloud cloud) {
		this.cloud = cloud;
	}

	public void update(InstanceImagesSettings instanceImagesSettings) throws IOException {
		File targetFile = getAutoUpdatedInstanceImagesFile();
		DKUFileUtils.mkdirsParent(targetFile);

		// The backup is copied before the overwrite so the previous content survives. It is then
		// deleted if the new content is byte-identical, so repeated identical updates leave no
		// backup files behind.
		File backupFile = null;
		if (targetFile.isFile()) {
			// Backup if we already have auto-updated images
			backupFile = new File(targetFile.getParent(), targetFile.getName() + "-backup-" + DKUDateUtils.isoFormatFileFriendlyLocalNow());
			FileUtils.copyFile(targetFile, backupFile);
		}
		logger.info("Saving new instance images at " + targetFile);
		DKUFileUtils.writeFileUTF8(targetFile, JSON.pretty(instanceImagesSettings));
		if (backupFile != null && FileUtils.contentEquals(targetFile, backupFile)) {
			// Delete backup if it's the same as the new file
			backupFile.delete();
		} else if (backupFile != null) {
			logger.info("Backed up previous instance images at " + backupFile);
		}
	}

	public InstanceImagesSettings getAll() throws IOException {
		File userFile = DKUApp.getUserResourceFile(cloud.instanceImagesFilename);
		File autoUpdatedFile = getAutoUpdatedInstanceImagesFile();
		File kitFile = DKUApp.getResourceFile(cloud.instanceImagesFilename);

		// Checks run in this order, and the first existing regular file wins. If none of the three
		// exists, parsing the kit file fails inside JSON.parseFile.
		if (userFile.isFile()) {
			logger.info("Reading instance images from user-forced location: " + userFile);
			return JSON.parseFile(userFile, InstanceImagesSettings.class);
		} else if (autoUpdatedFile.isFile()) {
			logger.info("Reading instance images from auto-update location: " + autoUpdatedFile);
			return JSON.parseFile(autoUpdatedFile, InstanceImagesSettings.class);
		} else {
			logger.info("Reading instance images from kit: " + kitFile);
			return JSON.parseFile(kitFile, InstanceImagesSettings.class);
		}
	}

	/**
	 * The folder is named "fm-" plus the product version, so files written under one version are
	 * not found after the version changes, and reads fall back to the user or kit file.
	 */
	private File getAutoUpdatedInstanceImagesFile() {
		return DKUApp.getUserResourceFile("auto-updated-images", "fm-" + FMApp.getDSSVersion().product_version,
				cloud.instanceImagesFilename);
	}
}
