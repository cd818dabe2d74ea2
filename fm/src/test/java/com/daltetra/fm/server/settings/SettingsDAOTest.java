package com.daltetra.fm.server.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.services.PubSubService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** settings.json changed through SettingsDAO in read-write transactions over $DIP_HOME/config. */
public class SettingsDAOTest {
    private static File configDir;
    private static AnnotationConfigApplicationContext pubSub;

    @BeforeAll
    static void configure() throws Exception {
        if (!DKUApp.isConfigured()) {
            File props = new File(System.getenv("DIP_HOME"), "config/dip.properties");
            props.getParentFile().mkdirs();
            props.createNewFile();
            DKUApp.setBaseFolder(System.getenv("DIP_HOME"), System.getenv("DKUINSTALLDIR"));
        }
        configDir = new File(DKUApp.getBaseFolderF(), "config");
        configDir.mkdirs();
        // One pub/sub service for all starts: each registers the process-wide gauge
        FMTestSupport.removePubSubGauge();
        pubSub = new AnnotationConfigApplicationContext(PubSubService.class);
    }

    @AfterAll
    static void close() {
        pubSub.close();
    }

    /** A new transaction service and DAOs, as a start of the server makes them. */
    private static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.setParent(pubSub);
        ctx.register(FMMainTransactionService.class, SettingsDAO.class, UserDataSettingsDAO.class);
        ctx.refresh();
        return ctx;
    }

    /** Read, change, save and commit, as the settings controllers do. */
    private static void update(AnnotationConfigApplicationContext ctx, Consumer<FMSettings> change) throws IOException {
        try (RWTransaction t = ctx.getBean(FMMainTransactionService.class).beginWriteAsDSS(true)) {
            SettingsDAO dao = ctx.getBean(SettingsDAO.class);
            FMSettings settings = dao.read();
            change.accept(settings);
            dao.save(settings);
            t.commit("Save settings.json");
        }
    }

    @Test
    public void proxySettingsSavedInAWriteTransactionAreReadBackByAFreshDAO() throws Exception {
        ProxySettings proxy = new ProxySettings();
        proxy.host = "proxy-" + System.nanoTime() + ".test";
        proxy.port = 3128;
        ProxySettings[] previous = new ProxySettings[1];
        try (AnnotationConfigApplicationContext ctx = start()) {
            update(ctx, settings -> {
                previous[0] = settings.proxySettings;
                settings.proxySettings = proxy;
            });
        }
        try (AnnotationConfigApplicationContext ctx = start()) {
            FMSettings settings = ctx.getBean(SettingsDAO.class).getUnsafeAutoTXN();
            assertEquals(proxy.host, settings.proxySettings.host);
            assertEquals(3128, settings.proxySettings.port);
            try (Git git = Git.open(configDir)) {
                assertEquals("Save settings.json", git.log().setMaxCount(1).call().iterator().next().getFullMessage());
            }
            update(ctx, s -> s.proxySettings = previous[0]);
        }
    }

    @Test
    public void aWriteTransactionClosedWithoutCommitLeavesTheFilesAsTheyWere() throws Exception {
        try (AnnotationConfigApplicationContext ctx = start()) {
            update(ctx, settings -> { });
            File settingsFile = new File(configDir, "settings.json");
            byte[] before = Files.readAllBytes(settingsFile.toPath());
            FMMainTransactionService transactions = ctx.getBean(FMMainTransactionService.class);
            SettingsDAO dao = ctx.getBean(SettingsDAO.class);
            int stored;

            try (RWTransaction t = transactions.beginWriteAsDSS(true)) {
                FMSettings settings = dao.read();
                stored = settings.sessionsMaxTotalTimeMinutes;
                settings.sessionsMaxTotalTimeMinutes = stored + 60;
                dao.save(settings);
                assertEquals(stored + 60, dao.read().sessionsMaxTotalTimeMinutes);
            }

            assertArrayEquals(before, Files.readAllBytes(settingsFile.toPath()));
            try (Transaction t = transactions.beginRead()) {
                assertEquals(stored, dao.read().sessionsMaxTotalTimeMinutes);
            }
        }
    }
}
