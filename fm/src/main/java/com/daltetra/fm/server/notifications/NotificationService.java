/*
 * Sends alert notifications to messaging channels through a bounded thread pool built at startup.
 * The pool's thread count and queue capacity come from application properties, defaulting to 10
 * and 2000. For each call, the sender for the channel's type and configuration version is fetched
 * from MessagingChannelService and given the pool, the channel, the check data and whether the
 * notice reports a failure or a resolution. The pool is shut down when the bean is destroyed.
 */
package com.daltetra.fm.server.notifications;

import com.daltetra.dip.DKUApp;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.MessagingChannelService;
import com.daltetra.fm.server.alerts.senders.NotificationSender;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@NullMarked
public class NotificationService {

    /**
     * Passed to the sender as notificationType to tell a failing check from one that has
     * recovered.
     */
    public enum NotificationStatus {
        FAILURE,
        RESOLUTION
    }

    private static final int MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT = 10;
    private static final int MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT = 2000;

    @Autowired
    private MessagingChannelService messagingChannelService;

    private ExecutorService executorService;

    @PostConstruct
    private void init() {

        int maxNumberOfParallelThreads = DKUApp.getProperty("dku.fm.alerting.notifications.maxNumberOfParallelThreads",
                MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT);
        int maxNumberOfQueuedNotifications = DKUApp.getProperty(
                "dku.fm.alerting.notifications.maxNumberOfQueuedNotifications", MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT);

        // Core and maximum sizes are equal, so the thread count is fixed and the zero keep-alive
        // has no effect; once every thread is busy and the queue is full, the default abort policy
        // rejects new tasks with RejectedExecutionException.
        executorService = new ThreadPoolExecutor(maxNumberOfParallelThreads, maxNumberOfParallelThreads, 0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxNumberOfQueuedNotifications));
    }

    @PreDestroy
    private void finish() {
        // shutdown accepts no new tasks but still runs those already queued, and it does not wait
        // for them to finish.
        executorService.shutdown();
    }

    public void sendNotification(MessagingChannel messagingChannel, CheckReporter checkReporter, ElementCheck elementCheck, CheckResult checkResult, NotificationStatus notificationType)
            throws Exception {
        // The sender is chosen by the channel's type and configuration version, so two versions of
        // one type can use different senders.
        NotificationSender notificationSender = messagingChannelService.getNotificationSender(messagingChannel.getType(),
                messagingChannel.getConfigurationVersion());

        // The shared pool is handed to the sender, so any work it submits competes with all other
        // notifications for the same threads and queue.
        notificationSender.sendNotification(executorService, messagingChannel, checkReporter, elementCheck, checkResult, notificationType);
    }
}
