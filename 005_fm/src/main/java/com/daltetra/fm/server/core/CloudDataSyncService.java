/*
 * Keeps the instance image listing for the configured cloud up to date by downloading it in the
 * background and storing it in that cloud's repository. start runs after construction and launches
 * the fetch thread only when auto refresh is enabled in the settings. The thread waits an initial
 * delay and then loops: it fetches, then waits the long success interval or the shorter error
 * interval. forceImmediateRefresh notifies the thread's own monitor, which cuts a current wait
 * short so the next fetch happens at once.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.FMApp;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.PostConstruct;

public class CloudDataSyncService {
    /**
     * Parameters are given in seconds and turned into milliseconds. The defaults give 20 * 1000 =
     * 20000 ms before the first fetch, 43200 * 1000 = 43200000 ms after a success and 7200 * 1000
     * = 7200000 ms after a failure.
     */
    public static final long INITIAL_DELAY_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.initialFetchDelayS", 20) * 1000;
    public static final long SUCCESS_INTERVAL_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.successFetchIntervalS", 12 * 60 * 60) * 1000;
    public static final long ERROR_INTERVAL_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.failedFetchIntervalS", 2 * 60 * 60) * 1000;

    public static final String DEFAULT_BASE_URL = "https://downloads.daltetra.com/public/fm/$FM_VERSION";

    private final FetchThread fetchThread = new FetchThread();

    private static String getFileName(Cloud cloud) {
        return cloud.name().toLowerCase() + "-instance-images.json";
    }

    private static String getURL(Cloud cloud) {
        // A property can override the base URL. Its $FM_VERSION placeholder is replaced by the
        // running product version, and then the cloud's image filename is appended.
        return FMApp.getProperty("dku.fm.clouddata.baseurl", DEFAULT_BASE_URL).replace("$FM_VERSION", FMApp.getDSSVersion().product_version) + "/" + cloud.instanceImagesFilename;
    }

    @PostConstruct
    public void start() throws IOException {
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

    private void fetchAndUpdate() throws IOException {
        ProxySettings proxySettings = FMApp.getFMSettingsUnsafe().proxySettings;
        String url = getURL(FMApp.getFMSettingsUnsafe().cloud);
        try {
            logger.info("Fetching new instance images from " + url);
            InstanceImagesSettings iis = (InstanceImagesSettings) HTTPClientUtils.getFromJSON_GET(url, InstanceImagesSettings.class, new HashMap<>(), proxySettings);
            logger.info("Successfully downloaded new instance images");
            InstanceImagesSettingsRepository.of(FMApp.getFMSettingsUnsafe().cloud).update(iis);
        } catch (IOException e) {
            logger.warn("Failed to fetch new instance images", e);
            // The IOException is rethrown after logging so that the fetch loop chooses the error
            // interval instead of the success interval.
            throw e;
        }
    }

    private class FetchThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(INITIAL_DELAY_MS);
            } catch (InterruptedException e1) {
                logger.error("Instances data fetch thread was interrupted", e1);
                return;
            }

            // Only IOException and InterruptedException are caught, so any other exception thrown
            // by a fetch ends the thread.
            while (true) {
                try {
                    fetchAndUpdate();
                    synchronized (this) {
                        // Waiting on this thread object, rather than sleeping, lets
                        // forceImmediateRefresh wake it early. A notify that arrives while a fetch
                        // is running finds no waiter and has no effect.
                        this.wait(SUCCESS_INTERVAL_MS);
                    }
                } catch (IOException e) {
                    synchronized (this) {
                        try {
                            this.wait(ERROR_INTERVAL_MS);
                        } catch (InterruptedException e1) {
                            logger.error("Instances data fetch thread was interrupted", e1);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    logger.error("Instances data fetch thread was interrupted", e);
                    return;
                }
            }
        }

        public void forceImmediateRefresh() {
            logger.info("Forcing images list fetch thread to resume");
            synchronized (this) {
                this.notify();
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.clouddata");
}
