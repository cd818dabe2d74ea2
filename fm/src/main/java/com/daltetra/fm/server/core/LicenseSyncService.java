/*
 * Refreshes tenant licenses through LicenseFetcher, both on a fixed hourly-default schedule and on
 * demand for a single tenant. start() launches a background thread that sleeps an initial delay
 * and then loops. Each round resets the database access, reads every tenant, and refreshes the
 * ones in AUTO_UPDATE mode, isolating per-tenant failures. forceImmediateRefresh does the same
 * fetch synchronously on the caller's thread for one tenant, whatever its license mode.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.license.LicenseFetcher;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.settings.SettingsDAO;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseSyncService {
    public static final long INITIAL_DELAY_MS = 1000 * FMApp.getParams().getLongParam("dku.fm.licenses.initialFetchDelayS", 20);
    /**
     * Given in seconds; the default of 3600 s becomes 3,600,000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 1000 * FMApp.getParams().getLongParam("dku.fm.licenses.refreshIntervalS", 60 * 60);

    @Autowired
    private SettingsDAO settingsDAO;
    @Autowired
    private DatabaseAccessService dbService;

    public LicenseSyncService() {}

    @PostConstruct
    public void start() throws IOException {
        // The thread is started unconditionally, and each call starts a new one.
        new LicenseRefreshThread().start();
    }

    public void forceImmediateRefresh(String tenantId) throws IOException {
        fetchAndUpdateForTenant(tenantId);
    }

    private void fetchAndUpdateForTenant(String tenantId) throws IOException {
        // The tenant is loaded through the calling thread's entity manager and passed to the
        // fetcher as found.
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        new LicenseFetcher().fetchAndSaveForTenant(tenant);
    }

    private class LicenseRefreshThread extends Thread {
        public LicenseRefreshThread() {
        }

        @Override
        public void run() {
            try {
                Thread.sleep(INITIAL_DELAY_MS);
                while (true) {
                    // A fresh entity manager each round, so tenants changed since the last round are seen
                    dbService.close();
                    try {
                        // Every tenant is loaded; the license-mode filter is applied in Java
                        // below.
                        List<Tenant> tenants = dbService.listResults(Tenant.class, "SELECT t FROM tenant t");
                        for (Tenant tenant : tenants) {
                            // This is logged for every tenant, including those skipped for not
                            // being in AUTO_UPDATE mode.
                            logger.info("will refresh licenses for tenant " + tenant.getId());
                            if (tenant.getLicenseMode() == Tenant.LicenseMode.AUTO_UPDATE) {
                                try {
                                    fetchAndUpdateForTenant(tenant.getId());
                                } catch (Exception e) {
                                    logger.warn("Failed to refresh license for tenant " + tenant.getId(), e);
                                }
                            }
                        }
                        Thread.sleep(REFRESH_INTERVAL_MS);
                    } catch (Throwable t) {
                        logger.warn("License refresh failed", t);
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
