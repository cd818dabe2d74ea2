/*
 * Runs every registered sanity-check detector in parallel as one background future and gathers
 * their messages. run stores the owner and exclusion list in service fields, then submits a
 * SanityCheckFutureThread. Its execute method reads those fields when it runs, starts one pool
 * task per detector, and merges the results in detector order. When all tasks are done, the merged
 * messages become latestRun with a timestamp, runningJob is cleared and the result is persisted
 * through the DAO.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SanityCheckService {

    @Autowired
    FutureServiceBase futureService;

    @Autowired
    SanityCheckDAO sanityCheckDAO;

    /**
     * Spring injects every bean implementing SanityCheckDetectorBase; getCodes and execute walk
     * this list in its order.
     */
    @Autowired
    List<SanityCheckDetectorBase> detectors;

    private Set<String> exclusionList;

    private AuthCtx owner;

    public InfoMessage.InfoMessages latestRun = new InfoMessage.InfoMessages();
    public long latestRunEpochTimestamp;

    public FutureResponse<InfoMessage.InfoMessages> runningJob = null;

    /**
     * Returns the same future response that is kept in runningJob; the job has a null tenant id
     * and a delay of 0.
     */
    public FutureResponse<InfoMessage.InfoMessages> run(AuthCtx owner, Set<String> exclusionList) throws Exception {
        this.exclusionList = exclusionList;
        this.owner = owner;
        runningJob = futureService.runFuture(new SanityCheckFutureThread(null, "SanityCheckThread"), 0L,
                new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
                });
        return runningJob;
    }

    public List<InfoMessage.MessageCode> getCodes() {
        // Flattens each detector's codes into one list; a code emitted by two detectors appears
        // twice.
        return detectors.stream().flatMap(detector -> detector.getCodes().stream()).collect(Collectors.toList());
    }

    class SanityCheckFutureThread extends FutureThreadBase<InfoMessage.InfoMessages> {
        private final InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        /**
         * Holds one future per detector; execute fills it and getLog reads it to count finished
         * detectors.
         */
        private final List<Future<InfoMessage.InfoMessages>> futures = new ArrayList<>();

        public SanityCheckFutureThread(String tenantId, String jobIdPrefix) {
            super(tenantId, jobIdPrefix);
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("instance-sanity-check", "Instance sanity check");
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public InfoMessage.InfoMessages getResult() {
            return messages;
        }

        @Override
        public void preExecute() {
            return;
        }

        @Override
        public void execute() throws Exception {
            // The pool size comes from the app parameter for maximum concurrent threads, 4 by
            // default; with 10 detectors, 4 run at once and 6 wait in the queue.
            ExecutorService es = Executors.newFixedThreadPool(
                    DKUApp.getParams().getIntParam("dku.sanitycheck.maxConcurrentThreads", 4));

            // While this block is open, aborting the future calls shutdownNow on the pool to
            // interrupt the detector tasks.
            try (FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(es::shutdownNow)) {
                detectors.forEach(detector -> futures.add(es.submit(() -> {
                    logger.debugV("Starting analysis of detector %s", detector.getClass().getSimpleName());
                    InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
                    // A failing detector yields one fatal message of its own, so the other
                    // detectors' results still reach the merged result.
                    try {
                        infoMessages.mergeFrom(detector.runAnalysis(exclusionList));
                    } catch (Exception e) {
                        logger.errorV(e, "Detector %s failed with an exception", detector.getClass().getSimpleName());
                        infoMessages.addMessage(detector.createFatalMessage(e));
                    } finally {
                        logger.debugV("Finished analysis of detector %s", detector.getClass().getSimpleName());
                    }
                    return infoMessages;
                })));

                // f.get blocks in submission order, so messages are merged in detector-list order
                // whichever task finishes first.
                for (Future<InfoMessage.InfoMessages> f : futures) {
                    messages.mergeFrom(f.get());
                }
                es.shutdown();
                latestRun = messages;
                latestRunEpochTimestamp = System.currentTimeMillis();
                // Cleared before persisting, so runningJob is already null while writeResult runs.
                runningJob = null;
                sanityCheckDAO.writeResult(latestRun);
            }
        }

        @Override
        public String getOwnerIdentifier() {
            return owner.getIdentifier();
        }

        @Override
        public SmartLogTail getLog() {
            SmartLogTail smartLogTail = new SmartLogTail();
            // Works on a copy because execute may still be adding futures on another thread; for
            // example, 3 done out of 5 prints 2 in progress and 3 finished.
            long ended = new ArrayList<>(futures).stream().filter(Future::isDone).count();
            smartLogTail.appendLine("Detectors in progress: " + (futures.size() - ended));
            smartLogTail.appendLine("Finished detectors: " + ended);
            return smartLogTail;
        }
    }

    public static DKULogger logger = DKULogger.getLogger("dip.sanitycheck");
}
