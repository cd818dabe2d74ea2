package com.daltetra.fm.server.notifications;

import com.daltetra.dip.DKUApp;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.MessagingChannelService;
import com.daltetra.fm.server.alerts.senders.NotificationSender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * service to process notification for a list of {@link MessagingChannel} 
 *
 */
@Service
@ParametersAreNonnullByDefault
public class NotificationService {

	/**
	 * Ten workers by default. Core and max pool sizes are equal, so the pool never grows beyond
	 * this.
	 */
	private static final int MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT = 10;
	/**
	 * Bound on waiting tasks. With the defaults, up to 10 running plus 2000 queued notifications
	 * can be pending before new submissions are rejected.
	 */
	private static final int MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT = 2000;

	@Autowired
	private MessagingChannelService messagingChannelService;

	private ExecutorService executorService;
	
	@PostConstruct
	private void init() {
		// Must be at least 1; ThreadPoolExecutor throws IllegalArgumentException when the maximum
		// pool size is 0 or less.
		final int maxNumberOfParallelThreads = DKUApp.getProperty("dku.fm.alerting.notifications.maxNumberOfParallelThreads",
				MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT);
		// Must be at least 1; LinkedBlockingQueue throws IllegalArgumentException for a capacity
		// of 0 or less.
		final int maxNumberOfQueuedNotifications = DKUApp.getProperty("dku.fm.alerting.notifications.maxNumberOfQueuedNotifications",
				MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT);

		// A fixed-size pool over a bounded queue. When all threads are busy and the queue is full,
		// the default abort policy throws RejectedExecutionException to the submitter. The zero
		// keep-alive has no effect, because core threads do not time out by default.
		executorService = new ThreadPoolExecutor(maxNumberOfParallelThreads, maxNumberOfParallelThreads,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(maxNumberOfQueuedNotifications));
	}
	
	@PreDestroy
	private void finish() {
		// Stops accepting new tasks but lets already queued ones run. It does not wait for them to
		// finish.
		executorService.shutdown();
	}
	
	/**
	 * Whether the notification reports a check that broke or one that was fixed.
	 */
	public enum NotificationStatus {
		FAILURE,
		RESOLUTION
	}

    /**
     * Send a notification through the sender matching the messaging channel.
     * @param messagingChannel messaging channel to use to send the notification
     * @param checkReporter checkReporter that broke/fixed
     * @param elementCheck elementCheck which related to the checkReporter
     * @param checkResult detailed check result that generated the notification
     * @param notificationType status of the notification
     * @throws Exception
     */
    public void sendNotification(MessagingChannel messagingChannel, CheckReporter checkReporter, ElementCheck elementCheck,
                                 CheckResult checkResult, NotificationStatus notificationType) throws Exception {
        // The sender depends on both the channel type and its configuration version.
        NotificationSender notificationSender = messagingChannelService.getNotificationSender(messagingChannel.getType(),
                messagingChannel.getConfigurationVersion());

        // The sender is handed the shared bounded pool rather than running inline here.
        notificationSender.sendNotification(executorService, messagingChannel, checkReporter, elementCheck,
				checkResult, notificationType);
	}

}
