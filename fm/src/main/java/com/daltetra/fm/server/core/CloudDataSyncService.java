/*
 * Keeps the instance-image list for the configured cloud up to date by downloading a JSON file in
 * a background thread and storing it in InstanceImagesSettingsRepository. The thread starts after
 * construction only if the autoRefreshInstanceImages setting is on. It waits an initial delay and
 * then loops forever, using a long interval after a successful fetch and a shorter one after an
 * IOException. forceImmediateRefresh cuts a pending wait short by notifying on the thread's
 * monitor.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;

public class CloudDataSyncService {
    /**
     * The parameters are in seconds and are multiplied to milliseconds. The defaults are 20 s,
     * 43200 s (12 h, giving 43,200,000 ms) and 7200 s (2 h).
     */
    public static final long INITIAL_DELAY_MS = 1000 * FMApp.getParams().getLongParam("dku.fm.clouddata.initialFetchDelayS", 20);
    public static final long SUCCESS_INTERVAL_MS = 1000 * FMApp.getParams().getLongParam("dku.fm.clouddata.successFetchIntervalS", 60 * 60 * 12);
    public static final long ERROR_INTERVAL_MS = 1000 * FMApp.getParams().getLongParam("dku.fm.clouddata.failedFetchIntervalS", 60 * 60 * 2);

    /**
     * "$FM_VERSION" is a placeholder that getURL replaces with the product version.
     */
    public static final String DEFAULT_BASE_URL = "https://downloads.daltetra.com/public/fm/$FM_VERSION";

    private static String getFileName(Cloud cloud) {
        return cloud.name().toLowerCase() + "-instance-images.json";
    }

    private static String getURL(Cloud cloud) {
        // A configured base URL overrides the default, but it gets the same placeholder
        // substitution. The cloud's instanceImagesFilename is then appended after a slash.
        return FMApp.getProperty("dku.fm.clouddata.baseurl", DEFAULT_BASE_URL).replace("$FM_VERSION", FMApp.getDSSVersion().product_version) + "/" + cloud.instanceImagesFilename;
    }

    /**
     * A single thread per service; a Thread can only be started once, so start() must not run
     * twice.
     */
    private final FetchThread fetchThread;

    public CloudDataSyncService() {
        fetchThread = new FetchThread();
    }

    @PostConstruct
    public void start() throws IOException {
        // The setting is read only once, at startup, so turning it on later does not start the
        // thread.
        if (FMApp.getFMSettingsUnsafe().autoRefreshInstanceImages) {
            logger.info("Starting instance images fetch thread");
            fetchThread.start();
        } else {
            logger.info("Not starting instance images fetch thread (disabled by configuration)");
        }
    }

    public void forceImmediateRefresh() {
        fetchThread.forceImmediateRefresh();
    }

    private class FetchThread extends Thread {
        public FetchThread() {
        }

        @Override
        public void run() {
            try {
                // notify does not shorten this sleep, so a forced refresh during the initial delay
                // has no effect.
                Thread.sleep(INITIAL_DELAY_MS);
                // The loop ends only through an interrupt.
                while (true) {
                    try {
                        fetchAndUpdate();
                        // wait must hold the monitor of this thread object, the same monitor
                        // forceImmediateRefresh notifies on.
                        synchronized (this) {
                            wait(SUCCESS_INTERVAL_MS);
                        }
                    } catch (IOException e) {
                        synchronized (this) {
                            wait(ERROR_INTERVAL_MS);
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Instances data fetch thread was interrupted", e);
            }
        }

        public void forceImmediateRefresh() {
            logger.info("Forcing images list fetch thread to resume");
            synchronized (this) {
                // notify wakes the thread only if it is waiting at that moment. If it is fetching,
                // sleeping, or was never started, the call is lost.
                notify();
            }
        }

    }

    private void fetchAndUpdate() throws IOException {
        // Settings are read on every fetch, so proxy or cloud changes take effect on the next
        // round.
        ProxySettings proxySettings = FMApp.getFMSettingsUnsafe().proxySettings;
        String url = getURL(FMApp.getFMSettingsUnsafe().cloud);
        try {
            logger.info("Fetching new instance images from " + url);
            InstanceImagesSettings iis = (InstanceImagesSettings) HTTPClientUtils.getFromJSON_GET(url, InstanceImagesSettings.class, new HashMap<String, String>(), proxySettings);
            logger.info("Successfully downloaded new instance images");
            InstanceImagesSettingsRepository.of(FMApp.getFMSettingsUnsafe().cloud).update(iis);
        } catch (IOException e) {
            logger.warn("Failed to fetch new instance images", e);
            // The exception is rethrown after logging so that run() picks the error interval.
            throw e;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.clouddata");
}
