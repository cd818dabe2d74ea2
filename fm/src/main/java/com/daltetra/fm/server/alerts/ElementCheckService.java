/*
 * Runs every enabled element check and moves each one through a failure/resolution state machine:
 * OK, then IN_GRACE_PERIOD, then KO, then UNDER_RESOLUTION and back to OK. State changes are saved
 * through the alerting DB service. Failure and resolution notifications are fanned out to the
 * channels of the check definition's reporters. Time in a state is measured from the element
 * check's last status change timestamp, and KO resends are measured from its last KO notification
 * timestamp.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.Utils;
import com.daltetra.fm.model.db.CheckDefinition;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.CheckState;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.server.notifications.NotificationService;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@NullMarked
public class ElementCheckService {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.elementCheckService");
    @Autowired private AlertingDBService dbService;
    @Autowired private NotificationService notificationService;
    @Autowired private CheckDefinitionService checkDefinitionService;

    /**
     * Tolerance subtracted from the grace period and the resend notification period before
     * considering that they have elapsed
     */
    private static final int ACCEPTABLE_TIME_DELTA_IN_MS = 500;

    public List<ElementCheck> getEnabledElementChecks() {
        return dbService.getAllElementChecksByStatus(true); // checks are enabled
    }

    /** Perform all the enabled checks */
    public void performEnabledChecks() {
        // Clearing the thread's entity manager first makes each run reload checks from the
        // database instead of reusing entities cached by an earlier run.
        dbService.getThreadEM().clear();
        List<ElementCheck> enabledElementChecks = getEnabledElementChecks();
        for (ElementCheck elementCheck : enabledElementChecks) {
            // Each check has its own try, so one failing checker or save is logged and the
            // remaining checks still run.
            try{
                CheckResult checkResult = performTypeSafeCheck(elementCheck);
                processCheckResult(elementCheck, checkResult);
            } catch(Exception e) {
                logger.error("Exception occurred during check execution: ", e);
            }
        }
    }

    /**
     * Picks the checker from the definition's type and configuration version, so the configuration
     * is read in the format of that version.
     */
    private CheckResult performTypeSafeCheck(ElementCheck elementCheck) {
        CheckDefinition checkDefinition = elementCheck.getCheckDefinition();
        AbstractCheckV2 check = checkDefinitionService.getChecker(checkDefinition.getType(),
                checkDefinition.getConfigurationVersion());
        return check.check(checkDefinition.getConfiguration(), elementCheck.getElementId(), dbService);
    }

    /**
     * Pairs that no case names (for example SUCCESS while OK, or FAILURE while already handled)
     * fall to default: no state change and no save. The timestamp is taken once, so every timing
     * test and stored timestamp in one call uses the same instant.
     */
    void processCheckResult(ElementCheck elementCheck, CheckResult checkResult) {
        long currentTimestamp = System.currentTimeMillis();

        switch (checkResult.getStatus()) {
            case SUCCESS -> {
                switch (elementCheck.getCheckState()) {
                    case IN_GRACE_PERIOD -> {
                        logger.debug("Success while in grace period -> to OK");
                        // A failure that clears up within the grace period goes back to OK without
                        // any notification ever being sent.
                        elementCheck.updateState(CheckState.OK, currentTimestamp);
                        elementCheck.setFailureFirstDetectedTimestamp(null);
                        saveElementCheck(elementCheck);
                    }
                    case KO -> {
                        logger.debug("Success while KO -> to under resolution");
                        // No resolution notification yet: success has to hold for a full grace
                        // period in UNDER_RESOLUTION first.
                        elementCheck.updateState(CheckState.UNDER_RESOLUTION, currentTimestamp);
                        saveElementCheck(elementCheck);
                    }
                    case UNDER_RESOLUTION -> {
                        // The grace period is measured from the last status change, so success
                        // must last that long after entering UNDER_RESOLUTION before the check
                        // returns to OK.
                        if (isOutsideGracePeriod(elementCheck, currentTimestamp)){
                            logger.debug("Still success after resolution period is finished -> to OK");
                            elementCheck.updateState(CheckState.OK, currentTimestamp);
                            sendResolutionNotification(elementCheck, checkResult);
                            elementCheck.setFailureFirstDetectedTimestamp(null);
                            saveElementCheck(elementCheck);
                        }
                    }
                    default -> {}
                }
            }
            case FAILURE -> {
                switch (elementCheck.getCheckState()) {
                    case OK -> {
                        logger.debug("Failed while OK -> to in grace period");
                        elementCheck.updateState(CheckState.IN_GRACE_PERIOD, currentTimestamp);
                        // The first-detected timestamp is set only on the OK→grace transition, so
                        // it keeps the start of the failure episode through KO and
                        // UNDER_RESOLUTION until the check returns to OK.
                        elementCheck.setFailureFirstDetectedTimestamp(currentTimestamp);
                        saveElementCheck(elementCheck);
                    }
                    case IN_GRACE_PERIOD -> {
                        if(isOutsideGracePeriod(elementCheck, currentTimestamp)) {
                            logger.debug("Still failed after the grace period is finished -> to KO");
                            elementCheck.updateState(CheckState.KO, currentTimestamp);
                            // The KO notification timestamp is set before sending, so the resend
                            // period counts from this transition.
                            elementCheck.setLastKoNotificationTimestamp(currentTimestamp);
                            // Saving before the send stores the KO state independently of the
                            // notification; the second save persists anything changed during
                            // sending.
                            saveElementCheck(elementCheck);
                            sendFailureNotification(elementCheck, checkResult);
                            saveElementCheck(elementCheck);
                        }
                    }
                    case KO -> {
                        if (!isWithinResendNotificationPeriod(elementCheck, currentTimestamp)) {
                            // outside the resend notification period -> send notification
                            logger.debug("Sending another notification as resend notification period is passed");
                            sendFailureNotification(elementCheck, checkResult);
                            elementCheck.setLastKoNotificationTimestamp(currentTimestamp);
                            saveElementCheck(elementCheck);
                        }
                    }
                    case UNDER_RESOLUTION -> {
                        logger.debug("Failed again while under resolution -> back to KO");
                        elementCheck.updateState(CheckState.KO, currentTimestamp);
                        // No new notification here, and the last KO notification timestamp is
                        // kept, so the resend period continues from the earlier notification.
                        saveElementCheck(elementCheck);
                    }
                    default -> {}
                }
            }
            // An inconclusive result only logs and leaves the state and timestamps untouched.
            case INCONCLUSIVE -> logger.info("Check " + elementCheck.getCheckDefinition().getType().getLabel() + " on " + checkResult.getElementName() + " was inconclusive");
            default -> {}
        }
    }

    /**
     * Example: a grace of 60 s gives 60000 ms, and the tolerance lowers the limit to 59500, so
     * 59600 ms after the last status change counts as outside. A grace of 0 gives -500, so any
     * elapsed time counts as outside.
     */
    private boolean isOutsideGracePeriod(ElementCheck elementCheck, long currentTimestamp) {
        int gracePeriodInMs = Utils.convertSecondsInMilliseconds(elementCheck.getCheckDefinition().getGracePeriodInSec());
        return (currentTimestamp - elementCheck.getLastStatusChangeTimestamp() > gracePeriodInMs - ACCEPTABLE_TIME_DELTA_IN_MS);
    }

    private boolean isWithinResendNotificationPeriod(ElementCheck elementCheck, long currentTimestamp) {
        // With no KO notification recorded yet, this reports "not within", which makes the KO
        // branch send one.
        if (elementCheck.getLastKoNotificationTimestamp() == null) {
            return false;
        }

        int resendNotificationPeriodInMs = Utils.convertSecondsInMilliseconds(elementCheck.getCheckDefinition().getResendNotificationPeriodInSec());
        // Example: a resend period of 300 s gives a limit of 299500 ms, so 299400 ms since the
        // last KO notification holds back the resend and 299600 ms sends it.
        return (currentTimestamp - elementCheck.getLastKoNotificationTimestamp() <= resendNotificationPeriodInMs - ACCEPTABLE_TIME_DELTA_IN_MS);
    }

    private void sendNotification(ElementCheck elementCheck, CheckResult checkResult, NotificationService.NotificationStatus notificationStatus) {
        // The try wraps the whole loop, so an exception is logged, no further reporters are tried
        // in this call, and it never reaches processCheckResult.
        try {
            CheckDefinition checkDefinition = elementCheck.getCheckDefinition();
            if (checkDefinition.getCheckReporters() != null) {
                for (CheckReporter checkReporter : checkDefinition.getCheckReporters()) {
                    // Reporters with no messaging channel are skipped, since they have nowhere to
                    // send to.
                    if (checkReporter != null && checkReporter.getMessagingChannel() != null) {
                        MessagingChannel messagingChannel = checkReporter.getMessagingChannel();
                        notificationService.sendNotification(messagingChannel, checkReporter, elementCheck, checkResult, notificationStatus);
                    }
                }
            }
        } catch(Exception e) {
            logger.error("An error occurred during notification sending", e);
        }
    }

    private void sendFailureNotification(ElementCheck elementCheck, CheckResult checkResult) {
        logger.debugV("Sending a failure notification for check %s", elementCheck.printForLogs());
        sendNotification(elementCheck, checkResult, NotificationService.NotificationStatus.FAILURE);
    }

    private void sendResolutionNotification(ElementCheck elementCheck, CheckResult checkResult) {
        logger.debugV("Sending a resolution notification for check %s", elementCheck.printForLogs());
        sendNotification(elementCheck, checkResult, NotificationService.NotificationStatus.RESOLUTION);
    }

    public void saveElementCheck(ElementCheck elementCheck) {
        dbService.saveElementCheck(elementCheck);
    }
}
