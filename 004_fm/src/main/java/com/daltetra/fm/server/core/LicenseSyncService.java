/*
 * Keeps tenant licenses refreshed. start launches a thread that, after an initial delay, loads all
 * tenants each cycle. For tenants in AUTO_UPDATE mode it fetches and saves the license through
 * LicenseFetcher, then sleeps the refresh interval. forceImmediateRefresh runs the same per-tenant
 * fetch at once on the caller's thread, whatever the tenant's license mode.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.license.LicenseFetcher;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.settings.SettingsDAO;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service that fetches license
 *
 */
public class LicenseSyncService {

    @Autowired
    private SettingsDAO settingsDAO;

    @Autowired
    private DatabaseAccessService dbService;

    /** Delay between app startup and first update */
    public static final long INITIAL_DELAY_MS = FMApp.getParams().getLongParam("dku.fm.licenses.initialFetchDelayS", 20) * 1000L;

    /**
     * The default of 3600 seconds gives one refresh cycle per hour.
     */
    private static final long REFRESH_INTERVAL_MS = FMApp.getParams().getLongParam("dku.fm.licenses.refreshIntervalS", 3600) * 1000L;

    @PostConstruct
    public void start() throws IOException {
        new LicenseRefreshThread().start();
    }

    public void forceImmediateRefresh(String tenantId) throws IOException {
        fetchAndUpdateForTenant(tenantId);
    }

    private void fetchAndUpdateForTenant(String tid) throws IOException {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tid);
        LicenseFetcher licenseFetcher = new LicenseFetcher();
        licenseFetcher.fetchAndSaveForTenant(tenant);
    }

    private class LicenseRefreshThread extends Thread {
        @Override
        public void run() {
            try {
                // A plain sleep; nothing in this class can wake the thread early.
                Thread.sleep(INITIAL_DELAY_MS);
                while (true) {
                    try {
                        final List<Tenant> tenants = dbService.listResults(Tenant.class, "SELECT t FROM tenant t");
                        for (Tenant t : tenants) {
                            // Logged for every tenant, including those skipped below because they
                            // are not in AUTO_UPDATE mode.
                            logger.info("will refresh licenses for tenant " + t.getId());
                            if (t.getLicenseMode() == Tenant.LicenseMode.AUTO_UPDATE) {
                                try {
                                    fetchAndUpdateForTenant(t.getId());
                                } catch (Exception e) {
                                    logger.warn("Failed to refresh license for tenant " + t.getId(), e);
                                }
                            }
                        }
                        Thread.sleep(REFRESH_INTERVAL_MS);
                    } catch (Throwable e) {
                        logger.warn("License refresh failed", e);
                        Thread.sleep(REFRESH_INTERVAL_MS);
                    }
                }
            } catch (InterruptedException e) {
                logger.error("License refresh thread was interrupted", e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.license");
 }
