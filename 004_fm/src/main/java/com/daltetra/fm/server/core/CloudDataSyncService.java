/*
 * Downloads the instance-images list for the configured cloud and stores it in that cloud's
 * repository, over and over. A single background thread waits an initial delay, then loops: it
 * fetches, then waits the success interval, or the error interval if the fetch threw an
 * IOException. forceImmediateRefresh notifies that thread's monitor to cut the current wait short.
 * start launches the thread only when autoRefreshInstanceImages is set. Cloud and proxy settings
 * are read again on each fetch, so changes apply from the next cycle.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.server.FMApp;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.PostConstruct;

/**
 * Service that periodically fetches data on the cloud, such as
 * the list of instance images.
 *
 */
public class CloudDataSyncService {

    /** Delay between app startup and first update */
    public static final long INITIAL_DELAY_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.initialFetchDelayS", 20) * 1000L;

    /** Interval between 2 updates in case of success */
    public static final long SUCCESS_INTERVAL_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.successFetchIntervalS", 43200) * 1000L;

    /** Interval between 2 updates in case of failure */
    public static final long ERROR_INTERVAL_MS = FMApp.getParams().getLongParam("dku.fm.clouddata.failedFetchIntervalS", 7200) * 1000L;

    /**
     * getURL swaps $FM_VERSION for the running product version; the property
     * dku.fm.clouddata.baseurl replaces this whole base when set.
     */
    public static final String DEFAULT_BASE_URL = "https://downloads.vendor.example/public/fm/$FM_VERSION";

    private final FetchThread fetchThread = new FetchThread();

    private static String getFileName(FMSettings.Cloud cloud) {
        return cloud.name().toLowerCase() + "-instance-images.json";
    }

    private static String getURL(FMSettings.Cloud cloud) {
        // The result is the base with its version placeholder filled in, plus "/" and the cloud's
        // instanceImagesFilename. For example, a base ending ".../$FM_VERSION" and version V give
        // ".../V/<instanceImagesFilename>".
        return FMApp.getProperty("dku.fm.clouddata.baseurl", DEFAULT_BASE_URL).replace("$FM_VERSION", FMApp.getDSSVersion().product_version) + "/" + cloud.instanceImagesFilename;
    }

    @PostConstruct
    public void start() throws IOException {
        // When disabled, the thread never runs, so forceImmediateRefresh wakes nothing and no
        // fetch ever happens.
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
        final ProxySettings proxySettings = FMApp.getFMSettingsUnsafe().proxySettings;

        String url = getURL(FMApp.getFMSettingsUnsafe().cloud);

        try {
            logger.info("Fetching new instance images from " + url);
            InstanceImagesSettings json = HTTPClientUtils.getFromJSON_GET(url, InstanceImagesSettings.class, new HashMap<>(), proxySettings);
            logger.info("Successfully downloaded new instance images");
            // The repository is updated only after a full download and parse; a failure leaves the
            // stored list as it was.
            InstanceImagesSettingsRepository.of(FMApp.getFMSettingsUnsafe().cloud).update(json);
        } catch (IOException e) {
            logger.warn("Failed to fetch new instance images", e);
            // Rethrown so the fetch thread picks the shorter error interval. Other exception types
            // are not caught in run and end the thread.
            throw e;
        }
    }

    private class FetchThread extends Thread {
        @Override
        public void run() {
            try {
                // This is a plain sleep, not a wait on the monitor, so forceImmediateRefresh
                // cannot shorten the initial delay.
                Thread.sleep(INITIAL_DELAY_MS);
                while (true) {
                    try {
                        fetchAndUpdate();
                        synchronized (this) {
                            // Waits on the thread object's monitor, the one forceImmediateRefresh
                            // notifies. Waking early, by notify or spuriously, just starts the
                            // next fetch at once.
                            wait(SUCCESS_INTERVAL_MS);
                        }
                    } catch (IOException e) {
                        // already logged in fetchAndUpdate, and will keep trying...
                        synchronized (this) {
                            wait(ERROR_INTERVAL_MS);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt leaves the loop for good; nothing restarts the thread.
                logger.error("Instances data fetch thread was interrupted", e);
            }
        }

        public void forceImmediateRefresh() {
            logger.info("Forcing images list fetch thread to resume");
            synchronized (this) {
                // notify wakes the thread only if it is inside a wait at that moment. A call made
                // while a fetch is running is lost, and the following wait runs its full length.
                notify();
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.clouddata");
 }
