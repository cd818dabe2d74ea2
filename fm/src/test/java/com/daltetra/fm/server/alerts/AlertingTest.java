/*
 * Builds a hand-listed Spring context over the database, then writes one tenant with a single
 * running instance and reports its disk usage through a heartbeat. It saves an SMTP channel, a
 * reporter and a disk-consumption check through AlertingUIService. The alerting job is run
 * directly, and the resulting check state and the mails caught by a local SMTP server are
 * asserted. The context, database handle and mail server are static and shared by all tests, so
 * each test makes its own tenant and compares mail counts instead of absolute totals. The last
 * test covers the Quartz scheduling of the same job.
 */
package com.daltetra.fm.server.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.cloud.aws.AWSClientService;
import com.daltetra.fm.model.db.CheckState;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.AlertingConfigurationDTO;
import com.daltetra.fm.model.published.ProtoAlertingConfiguration;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.monitoring.AlertingSchedulerService;
import com.daltetra.fm.server.monitoring.AlertingTask;
import com.daltetra.fm.server.notifications.NotificationService;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.services.PubSubService;
import com.daltetra.fm.server.settings.SettingsDAO;
import com.daltetra.fm.server.settings.UserDataSettingsDAO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Alerting configuration saved and read through AlertingUIService, then the alerting job mailing a local SMTP server. */
public class AlertingTest {
    /**
     * Shared by every test; it is built once in setUp and closed in tearDown.
     */
    private static AnnotationConfigApplicationContext ctx;
    /**
     * Used directly for the entity writes in configure and setDiskUsage, and to clear the thread's
     * entity manager before checks are read back.
     */
    private static DatabaseAccessService db;
    /**
     * Keeps every message received during the whole class, so tests count what arrives after their
     * own actions.
     */
    private static GreenMail mail;

    @BeforeAll
    public static void setUp() throws Exception {
        // The home is created with the cloud set to AWS, which matches the AWS client services
        // registered in the context below.
        FMTestSupport.freshDipHome("\"cloud\": \"AWS\"");
        FMApp.autoconfigure();
        // The order matches DatabaseAccessServiceTest: home, then configuration, then the
        // SpringUtils and PubSub gauge reset, and only then the new context.
        SpringUtils.kill();
        FMTestSupport.removePubSubGauge();
        // Every bean is listed by hand instead of scanned, so if an alerting or notification
        // service gains a dependency, its class must be added here or the context fails to start.
        ctx = new AnnotationConfigApplicationContext(SpringUtils.class, FMApp.class, FMMainTransactionService.class,
                PubSubService.class, UserDataSettingsDAO.class, SettingsDAO.class, DatabaseAccessService.class,
                NoopPasswordEncryptionService.class, InstanceAgentActionsQueueService.class, InstancesEventLogService.class,
                InstancesCRUDService.class, FMFutureService.class, CloudCryptoService.class, AWSClientService.class,
                AWSClientBrokerService.class, CloudAccountsService.class, CloudCredentialsTestService.class,
                AlertingDBService.class, CheckReporterService.class, MessagingChannelService.class, CheckDefinitionService.class,
                CheckDefinitionCRUDService.class, CheckReporterCRUDService.class, MessagingChannelCRUDService.class,
                AlertingUIService.class, NotificationService.class, ElementCheckService.class);
        db = ctx.getBean(DatabaseAccessService.class);
        // A dynamic port avoids clashes with other listeners; configure reads the chosen port back
        // from getSmtp().
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
    }

    @AfterAll
    public static void tearDown() {
        mail.stop();
        ctx.close();
    }

    /** A tenant with one running instance whose data disk is usedPercent full, and alerting on it (grace 0). */
    private static String configure(String host, int usedPercent) {
        // A nanoTime-based id keeps tenants from different tests apart in the shared database.
        // Every other id is this id plus a suffix, and setDiskUsage and runChecks depend on those
        // suffixes.
        String tenantId = "t-" + System.nanoTime();
        // One transaction persists the whole chain. The network and template are persisted before
        // the logical instance that refers to them, and the physical instance comes after its
        // logical instance.
        try (DatabaseAccessService.ReadWriteTransaction rwt = db.rwTransaction()) {
            Tenant tenant = new Tenant();
            tenant.setId(tenantId);
            rwt.getThreadEM().persist(tenant);
            VirtualNetwork vn = new VirtualNetwork();
            vn.setId(tenantId + "-vn");
            vn.setTenant(tenant);
            rwt.getThreadEM().persist(vn);
            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            ist.setId(tenantId + "-ist");
            ist.setTenant(tenant);
            rwt.getThreadEM().persist(ist);
            LogicalInstance li = new LogicalInstance();
            li.setId(tenantId + "-li");
            li.setLabel("design-node");
            li.setTenant(tenant);
            li.setVirtualNetwork(vn);
            li.setInstanceSettingsTemplate(ist);
            rwt.getThreadEM().persist(li);
            PhysicalInstance pi = new PhysicalInstance();
            pi.setId(tenantId + "-pi");
            pi.setLogicalInstance(li);
            pi.setLifecycleStage(PhysicalInstance.LifecycleStage.RUNNING);
            rwt.getThreadEM().persist(pi);
            // The back link from logical to current physical instance is set after both are
            // persisted, but before commit, so it is saved in the same transaction.
            li.setCurrentPhysicalInstance(pi);
            rwt.commit();
        }
        // Runs in its own transaction after the commit, because it finds the physical instance by
        // id.
        setDiskUsage(tenantId, usedPercent);
        // The channel, reporter and check configurations are JSON strings nested inside the proto;
        // formatted fills in the host and the GreenMail port. No ids link the three parts, and the
        // first test checks that update links them. With threshold 80 and grace 0, a 90% disk is
        // reported as KO after two runs.
        ProtoAlertingConfiguration proto = JSON.parse(("{'messagingChannels': [{'type': 'SMTP', 'configuration': \"{'host': '%s', 'port': %d}\"}],"
                + "'checkReporters': [{'messagingChannelType': 'SMTP', 'configuration': \"{'sender': 'fm@example.com', 'recipients': 'ops@example.com'}\"}],"
                + "'checkDefinitions': [{'type': 'LOGICAL_INSTANCE_DATA_DISK_CONSUMPTION', 'gracePeriodInSec': 0, 'configuration': \"{'threshold': 80}\"}]}")
                .formatted(host, mail.getSmtp().getPort()), ProtoAlertingConfiguration.class);
        // Saves channel, reporter and check definition for this tenant in one call.
        ctx.getBean(AlertingUIService.class).update(tenantId, proto);
        return tenantId;
    }

    /**
     * The heartbeat timestamp is set to now so the heartbeat counts as current. With bytesTotal
     * fixed at 100, bytesUsed is the percentage itself: 90 gives 90.00% in the alert body.
     */
    private static void setDiskUsage(String tenantId, int usedPercent) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = db.rwTransaction()) {
            PhysicalInstance pi = rwt.getThreadEM().find(PhysicalInstance.class, tenantId + "-pi");
            pi.setLastHeartbeatTimestamp(System.currentTimeMillis());
            pi.setLastHeartbeatState("{\"state\": \"HEALTHY\", \"bytesUsed\": " + usedPercent + ", \"bytesTotal\": 100}");
            rwt.commit();
        }
    }

    /**
     * Each call runs the whole alerting job `times` times, with no tenant argument, and then reads
     * back the state of this instance's first element check. get(0) assumes configure made exactly
     * one check for the instance.
     */
    private static CheckState runChecks(String tenantId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The job is called directly with no Quartz context instead of being fired by a
            // scheduler.
            new AlertingTask().execute(null);
        }
        // Clearing the thread's entity manager drops cached entities, so the read that follows
        // returns the state the job stored.
        db.getThreadEM().clear();
        return ctx.getBean(AlertingDBService.class).getAllElementChecksForLogicalInstance(tenantId + "-li").get(0).getCheckState();
    }

    @Test
    public void failingCheckMailsAnAlertAndThenItsResolution() throws Exception {
        // The disk is 90% full, so the check fails against its threshold of 80.
        String tenantId = configure("127.0.0.1", 90);
        AlertingConfigurationDTO listed = ctx.getBean(AlertingUIService.class).list(tenantId);
        assertEquals(1, listed.checkDefinitions.size());
        assertEquals(listed.checkReporters.get(0).id, listed.checkDefinitions.get(0).checkReporterIds.get(0));
        assertEquals(listed.messagingChannels.get(0).id, listed.checkReporters.get(0).messagingChannelId);
        assertTrue(listed.messagingChannels.get(0).configuration.contains("\"host\":\"127.0.0.1\""));

        // As in ElementCheckStateMachineTest, the first failing run only moves OK into grace. With
        // grace 0, the second run reaches KO and sends the failure notification.
        assertEquals(CheckState.KO, runChecks(tenantId, 2));
        // Delivery is waited on for up to 10 s, for at least one message in total.
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        MimeMessage alert = mail.getReceivedMessages()[0];
        assertEquals("Daltetra Fleet Manager Alert: data disk consumption for logical instance design-node", alert.getSubject());
        assertEquals("ops@example.com", alert.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(alert).contains("Instance design-node data disk consumption is at 90.00%, above 80% threshold"));

        // At 10% the check now succeeds. The first run moves KO to UNDER_RESOLUTION, and with
        // grace 0 the second reaches OK and sends the resolution, which is the second message.
        setDiskUsage(tenantId, 10);
        assertEquals(CheckState.OK, runChecks(tenantId, 2));
        assertTrue(mail.waitForIncomingEmail(10_000, 2));
        MimeMessage resolution = mail.getReceivedMessages()[1];
        assertEquals("Daltetra Fleet Manager Alert Resolution: data disk consumption for logical instance design-node", resolution.getSubject());
        assertTrue(GreenMailUtil.getBody(resolution).contains("is at 10.00%, below 80% threshold"));
    }

    @Test
    public void channelWithoutHostSendsNothingButTheCheckStillGoesKO() throws Exception {
        // An empty SMTP host means nothing can be sent, but the test requires that the state
        // change to KO is still recorded.
        String tenantId = configure("", 95);
        // Messages from other tests stay in GreenMail, so the count before the runs is kept and
        // compared afterwards.
        int before = mail.getReceivedMessages().length;
        assertEquals(CheckState.KO, runChecks(tenantId, 2));
        assertEquals(before, mail.getReceivedMessages().length);
    }

    @Test
    public void schedulerRunsTheAlertingJobAtOnceThenEveryMinute() throws Exception {
        // Quartz's default scheduler is shared within the JVM. The listener goes on it before
        // init, so the first execution that init starts cannot be missed.
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        JobKey job = new JobKey("fmalerting-checks");
        CompletableFuture<JobExecutionException> firstRun = new CompletableFuture<>();
        // The KeyMatcher limits the listener to the alerting job's key.
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "first-run";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // The future takes the job's exception, or null on success; later executions call
                // complete again, which has no effect once the future is completed.
                firstRun.complete(e);
            }
        }, KeyMatcher.keyEquals(job));
        try {
            // The service is created by hand rather than taken from the context; only its init is
            // exercised.
            new AlertingSchedulerService().init();
            // A null result within 60 s means the first run ended without throwing.
            assertNull(firstRun.get(60, TimeUnit.SECONDS));
            CronTrigger trigger = (CronTrigger) scheduler.getTriggersOfJob(job).get(0);
            // The cron expression fires at second 0 of every minute.
            assertEquals("0 */1 * * * ?", trigger.getCronExpression());
        } finally {
            // shutdown(true) waits for running jobs to finish and stops the shared scheduler, so
            // the job does not keep firing in later tests.
            scheduler.shutdown(true);
        }
    }
}
