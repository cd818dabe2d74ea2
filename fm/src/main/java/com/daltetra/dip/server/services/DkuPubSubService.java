/*
 * Publish/subscribe hub that delivers events to listeners registered per event name. Subscribing,
 * publishing and debounce bookkeeping synchronize on the service instance. Each listener call runs
 * as a separate task on one shared single-thread dispatcher, so deliveries are asynchronous to the
 * publisher and run one at a time in submission order. Events can be published at once, deferred
 * until the current read-write transaction commits, or routed through a per-interval
 * DebounceExecutor keyed by a caller string. Dispatch is measured with DSSMetrics meters, queue
 * counters and timers, and listener failures and transaction leaks become reflected-event
 * notifications.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.websocket.api.WebSocketException;

public abstract class DkuPubSubService implements IPubSubService {

	/**
	 * One executor per distinct interval value, created lazily by publishWithDebounce and shared
	 * by every key that uses that interval.
	 */
	final Map<Integer, DebounceExecutor> debounceExecutors = new HashMap<>();

	/**
	 * Maps an event name to its listener list; getListeners creates lists on first lookup, and the
	 * synchronized methods read and modify them.
	 */
	final Map<String, List<DSSEventListener<? extends DSSEvent>>> listeners = new HashMap<>();

	/**
	 * A single thread, so at most one listener runs at a time and a slow listener delays every
	 * later delivery.
	 */
	final ExecutorService dispatcherThread = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("NotificationDispatcher-%d").build());

    public DkuPubSubService() {
        // The gauge reports true while the dispatcher has been neither shut down nor terminated.
        DSSMetrics.registry().register("dku.notifications.dispatcher.alive", (Gauge<Boolean>) () -> (!dispatcherThread.isShutdown() && !dispatcherThread.isTerminated()));
    }

	@Override
	public synchronized boolean subscribe(String notificationType, final DSSEventListener<? extends DSSEvent> listener) {
		List<DSSEventListener<? extends DSSEvent>> listeners = getListeners(notificationType);
		// Listeners are compared with equals; subscribing the same listener twice for one type
		// returns false and adds nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean unsubscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener) {
		List<? extends DSSEventListener<? extends DSSEvent>> listeners = getListeners(notificationType);
		// For an unknown type this also creates an empty list, then returns false.
		return listeners.remove(listener);
	}

	public synchronized void publishAfterTransaction(final DSSEvent evt) {
        // With a read-write transaction attached, publication waits for the post-commit callback;
        // otherwise it happens immediately.
        if (TransactionContext.hasAttachedRWTransaction()) {
            RWTransactionRef ref = TransactionContext.retrieveWrite();
            ref.onPostCommit(() -> {
                logger.trace("Deferred event publication after transaction: " + evt.getName());
                publish(evt);
            });
        } else {
            publish(evt);
        }
	}

    public synchronized void publishAfterTransactionWithDebounce(final String key, final DSSEvent evt, final int interval) {
        if (TransactionContext.hasAttachedRWTransaction()) {
            RWTransactionRef ref = TransactionContext.retrieveWrite();
            ref.onPostCommit(() -> {
                logger.trace("Deferred event publication after transaction (with debounce): " + evt.getName());
                publishWithDebounce(key, evt, interval);
            });
        } else {
            publishWithDebounce(key, evt, interval);
        }
    }

	public synchronized void publishWithDebounce(String key, DSSEvent evt, int interval) {
		if (!debounceExecutors.containsKey(interval)) {
			// For example, intervals 500 and 1000 produce two executors named PubSubService.500
			// and PubSubService.1000.
			debounceExecutors.put(interval, new DebounceExecutor("PubSubService." + interval, interval));
		}
		debounceExecutors.get(interval).addAction(key, () -> {
			publish(evt);
		});
	}

	@Override
	public synchronized void publish(final DSSEvent evt) {
        DSSMetrics.registry().meter("dku.notifications.publish").mark();
        DSSMetrics.registry().meter("dku.notifications.publish." + evt.getName()).mark();
		try {
			// Each listener gets its own task; the loop only enqueues, so publish returns before
			// any listener runs.
			for (final DSSEventListener<? extends DSSEvent> listener : getListeners(evt.getName())) {
                // These counters go up on enqueue and down when the task starts, so they measure
                // tasks waiting in the dispatcher queue.
                DSSMetrics.registry().counter("dku.notifications.queue.size").inc();
                DSSMetrics.registry().counter("dku.notifications.queue." + evt.getName() + ".size").inc();
                dispatcherThread.submit(() -> {
                    DSSMetrics.registry().counter("dku.notifications.queue.size").dec();
                    DSSMetrics.registry().counter("dku.notifications.queue." + evt.getName() + ".size").dec();
                    // Turns the class name into a metric name segment, e.g. a.b.Foo$Bar becomes
                    // a_b_Foo_Bar.
                    String listenerName = listener.getClass().getName().replace('.', '_').replace('$', '_');
                    try (DSSMetrics.TimeCtx ctx0 = DSSMetrics.timeCtx("dku.notifications.process.overall");
                         DSSMetrics.TimeCtx ctx1 = DSSMetrics.timeCtx("dku.notifications.process." + evt.getName());
                         DSSMetrics.TimeCtx ctx2 = DSSMetrics.timeCtx("dku.notifications.process." + evt.getName() + ".by." + listenerName)) {
                        if (evt.shouldLog()) {
                            if (logger.isTraceEnabled()) logger.trace("Async dispatch of " + evt.getName() + " to " + listenerName);
                        }

                        @SuppressWarnings("unchecked")
                        final DSSEventListener<DSSEvent> l = (DSSEventListener<DSSEvent>) listener;
                        // The call timing started here is ended in the finally block even if the
                        // listener throws; for events that log, dispatches longer than 30 are
                        // logged at debug level.
                        DKULogger.startCurrentCall();
                        try {
                            l.on(evt);
                        } finally {
                            final long dispatchTime = DKULogger.endCurrentCall();
                            if (evt.shouldLog()) {
                                if (dispatchTime > 30) {
                                    logger.debugV("Long dispatch evt=%s listener=%s time=%s", evt.getName(), listenerName, dispatchTime);
                                }
                            }
                        }
                        
                        // Any transaction still attached after the listener returns is reported as
                        // a leak, logged as an error and published as a reflected event.
                        if (TransactionContext.hasAttachedTransaction()) {
                        	String msg = "Transaction leak in notification handler " + listener.getClass().getCanonicalName() + " for event " + evt.getName();
                        	logger.error(msg);
                        	publish(new ReflectedEventEvent(new IReflectedEventsService.ReflectedEvent(msg, true)));
                        }
                        
                    } catch (WebSocketException t) {
                        logger.warn("Notification handling failure (Websocket) " + ExceptionUtils.getMessageWithCauses(t));
                    } catch (Throwable t) {
                        logger.error("Notification handling failure", t);
                        // Failures while handling a reflected-event are not republished, so a
                        // failing reflected-event listener cannot keep triggering itself.
                        if (!"reflected-event".equals(evt.getName())) {
                        	publish(new ReflectedEventEvent(new IReflectedEventsService.ReflectedEvent("Notification handling failure", t, true)));
                        }
                    }
                });
			}
		} catch (Exception e) {
			// Only enqueue-time failures, such as a submit rejected by a shut-down executor, land
			// here; listener errors are handled inside the task.
			logger.error("Failed to publish notification", e);
		}
	}


	List<DSSEventListener<? extends DSSEvent>> getListeners(String notificationType) {
		return listeners.computeIfAbsent(notificationType, k-> new ArrayList<>());
	}

	void logNotification(String notificationType) {
		// Adds a listener that logs each event of this type as pretty JSON at info level.
		subscribe(notificationType, evt -> logger.info("Notification:" + notificationType + ":" + JSON.pretty(evt)));
	}

	final static DKULogger logger = DKULogger.getLogger("dku.pubsub");
}
