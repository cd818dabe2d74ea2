/*
 * Drives ElementCheckService.processCheckResult by hand through its check states, with no database
 * or mail. An anonymous subclass counts saves instead of storing them, and a NotificationService
 * injected by reflection records each notification status sent. Each check is built with a 300 s
 * grace period and a 3600 s resend period. Time passes without sleeping: age moves the last status
 * change back, and the tests rewrite the stored timestamps.
 */
package com.daltetra.fm.server.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.fm.model.db.CheckDefinition;
import com.daltetra.fm.model.db.CheckElementType;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.CheckState;
import com.daltetra.fm.model.db.CheckType;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.server.notifications.NotificationService;
import com.daltetra.fm.server.notifications.NotificationService.NotificationStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** OK -> grace -> KO -> resolution transitions of ElementCheckService, with saves and notifications recorded. */
public class ElementCheckStateMachineTest {
    /**
     * One fixed failure and one fixed success for the same element id, reused by every test.
     */
    private static final CheckResult FAILURE = new CheckResult(CheckResultStatus.FAILURE, "i1", "Instance i1 has unexpected status FAILED");
    private static final CheckResult SUCCESS = new CheckResult(CheckResultStatus.SUCCESS, "i1", "Instance i1 is back to a valid status");
    /**
     * The grace period in milliseconds; elementCheck turns it into 300 seconds.
     */
    private static final long GRACE_MS = 300_000;

    /**
     * Filled by the injected notification stub, in the order notifications are sent.
     */
    private final List<NotificationStatus> sent = new ArrayList<>();
    /**
     * Counts calls to saveElementCheck, which are made instead of database writes.
     */
    private int saves;
    private ElementCheckService service;

    @BeforeEach
    public void setUp() throws Exception {
        // Overriding the save keeps the service away from the database, and counting lets a test
        // assert that nothing was saved.
        service = new ElementCheckService() {
            @Override
            public void saveElementCheck(ElementCheck elementCheck) {
                saves++;
            }
        };
        // The stub goes into the private field named notificationService, so renaming that field
        // in ElementCheckService breaks this setup.
        Field field = ElementCheckService.class.getDeclaredField("notificationService");
        field.setAccessible(true);
        field.set(service, new NotificationService() {
            @Override
            public void sendNotification(MessagingChannel channel, CheckReporter reporter, ElementCheck check, CheckResult result, NotificationStatus status) {
                sent.add(status);
            }
        });
    }

    private static ElementCheck elementCheck(CheckState state) {
        CheckDefinition definition = new CheckDefinition();
        definition.setType(CheckType.LOGICAL_INSTANCE_INVALID_STATUS);
        definition.setGracePeriodInSec((int) (GRACE_MS / 1000));
        definition.setResendNotificationPeriodInSec(3600);
        CheckReporter reporter = new CheckReporter();
        // The reporter needs a messaging channel so each notification has a channel to pass to
        // sendNotification.
        reporter.setMessagingChannel(new MessagingChannel());
        definition.getCheckReporters().add(reporter);
        ElementCheck check = new ElementCheck();
        check.setCheckDefinition(definition);
        check.setElementType(CheckElementType.LOGICAL_INSTANCE);
        // updateState stamps the initial state with the current time, which age later shifts.
        check.updateState(state, System.currentTimeMillis());
        return check;
    }

    /**
     * Keeps the state but moves its last change ms earlier. Ageing by GRACE_MS makes the next
     * result act as if the grace period has fully passed.
     */
    private static void age(ElementCheck check, long ms) {
        check.updateState(check.getCheckState(), check.getLastStatusChangeTimestamp() - ms);
    }

    @Test
    public void failureWaitsForGraceThenNotifiesOnKOAndAfterResendPeriod() {
        ElementCheck check = elementCheck(CheckState.OK);
        // The first failure from OK only opens the grace period and records when the failure was
        // first seen.
        service.processCheckResult(check, FAILURE);
        assertEquals(CheckState.IN_GRACE_PERIOD, check.getCheckState());
        assertNotNull(check.getFailureFirstDetectedTimestamp());

        // A second failure still inside the grace period changes nothing and sends nothing.
        service.processCheckResult(check, FAILURE);
        assertEquals(CheckState.IN_GRACE_PERIOD, check.getCheckState());
        assertEquals(List.of(), sent);

        // Once the state is 300 s old, the next failure reaches KO and sends exactly one FAILURE.
        age(check, GRACE_MS);
        service.processCheckResult(check, FAILURE);
        assertEquals(CheckState.KO, check.getCheckState());
        assertEquals(List.of(NotificationStatus.FAILURE), sent);

        // A repeated failure within the resend period sends nothing more.
        service.processCheckResult(check, FAILURE);
        assertEquals(1, sent.size());
        // Moving the last KO notification back by 3 600 000 ms, the full 3600 s resend period,
        // makes the next failure send a second FAILURE while the state stays KO.
        check.setLastKoNotificationTimestamp(check.getLastKoNotificationTimestamp() - 3600_000);
        service.processCheckResult(check, FAILURE);
        assertEquals(List.of(NotificationStatus.FAILURE, NotificationStatus.FAILURE), sent);
        assertEquals(CheckState.KO, check.getCheckState());
    }

    @Test
    public void resolutionIsSentOnlyAfterSuccessHeldForGrace() {
        ElementCheck check = elementCheck(CheckState.KO);
        // The failure is dated 600 000 ms back, twice the grace period, and its KO notice has just
        // been sent.
        check.setFailureFirstDetectedTimestamp(System.currentTimeMillis() - 2 * GRACE_MS);
        check.setLastKoNotificationTimestamp(System.currentTimeMillis());

        // The first success after KO only opens UNDER_RESOLUTION; a second success inside the
        // grace period keeps it there.
        service.processCheckResult(check, SUCCESS);
        assertEquals(CheckState.UNDER_RESOLUTION, check.getCheckState());
        service.processCheckResult(check, SUCCESS);
        assertEquals(CheckState.UNDER_RESOLUTION, check.getCheckState());

        // A failure during resolution goes straight back to KO without sending anything.
        service.processCheckResult(check, FAILURE);
        assertEquals(CheckState.KO, check.getCheckState());
        assertEquals(List.of(), sent);

        // The success reopens resolution with a fresh timestamp, and ageing it by the grace period
        // lets the next success close it. Exactly one RESOLUTION is sent and the first-failure
        // timestamp is cleared.
        service.processCheckResult(check, SUCCESS);
        age(check, GRACE_MS);
        service.processCheckResult(check, SUCCESS);
        assertEquals(CheckState.OK, check.getCheckState());
        assertEquals(List.of(NotificationStatus.RESOLUTION), sent);
        assertNull(check.getFailureFirstDetectedTimestamp());
    }

    @Test
    public void recoveryInGraceIsSilentAndInconclusiveChangesNothing() {
        ElementCheck check = elementCheck(CheckState.OK);
        // A success while still in grace returns quietly to OK and forgets when the failure was
        // first seen.
        service.processCheckResult(check, FAILURE);
        service.processCheckResult(check, SUCCESS);
        assertEquals(CheckState.OK, check.getCheckState());
        assertNull(check.getFailureFirstDetectedTimestamp());

        ElementCheck ko = elementCheck(CheckState.KO);
        long changed = ko.getLastStatusChangeTimestamp();
        int savesBefore = saves;
        // An INCONCLUSIVE result must leave the state, its timestamp and the save count as they
        // were, and send nothing.
        service.processCheckResult(ko, new CheckResult(CheckResultStatus.INCONCLUSIVE, "i1", "Missing data"));
        assertEquals(CheckState.KO, ko.getCheckState());
        assertEquals(changed, ko.getLastStatusChangeTimestamp());
        assertEquals(savesBefore, saves);
        assertEquals(List.of(), sent);
    }
}
