/*
 * Exercises the in-process future service with a test future whose body is a lambda. A job is
 * started, its progress stack is polled while the body waits on latches, and then its final
 * response is claimed. The latches order the two threads, so the assertions on a running job
 * happen while it is certainly inside its inner step. The other tests cover abort through progress
 * updates and a failure rethrown to a synchronous caller.
 */
package com.daltetra.dip.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressStateWithAutoincrement;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class FuturesTest {
    /**
     * A minimal future: execute runs the body and stores its return value, which getResult hands
     * back. The other overrides return fixed values.
     */
    static class TestFuture extends FutureThreadBase<String> {
        private final Callable<String> body;
        private String result;

        TestFuture(Callable<String> body) {
            super("t1", "test");
            this.body = body;
        }

        @Override public FuturePayload getPayload() { return FuturePayload.newSimple("test", "Test future"); }
        @Override public double getDangerosity() { return 0; }
        @Override public String getResult() { return result; }
        @Override public void execute() throws Exception { result = body.call(); }
        @Override public String getOwnerIdentifier() { return "owner"; }
        @Override public void preExecute() { }
    }

    private final NoRemoteFutureService service = new NoRemoteFutureService();

    @Test
    public void progressIsPolledWhileRunningAndResultIsClaimedOnce() throws Exception {
        CountDownLatch inStep = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        TestFuture ft = new TestFuture(() -> {
            // The outer state spans 2 units. Closing the inner auto-incrementing step moves outer
            // from 0 to 1, which the returned string records as 1.0.
            try (AutocloseableFutureProgressState outer = FutureProgress.pushAutoCloseableState("Outer", 2, StateUnit.NONE)) {
                try (AutocloseableFutureProgressStateWithAutoincrement step = FutureProgress.pushAutoCloseableState("Step", 1)) {
                    inStep.countDown();
                    release.await();
                }
                return "outer at " + FutureProgress.getState().cur;
            }
        });
        // The first response has no result, because the body is still waiting on release.
        FutureResponse<String> first = service.runFuture(ft, 0, null);
        assertFalse(first.hasResult);
        // Wait until the body is inside Step, so the poll below sees both states on the stack.
        inStep.await();

        FutureResponse<String> running = service.getProgress(ft.jobId);
        assertTrue(running.alive);
        assertEquals("Test future", running.jobDisplayName);
        // States are listed outermost first.
        assertEquals("Outer,Step", running.progress.states.stream().map(s -> s.name).collect(Collectors.joining(",")));

        release.countDown();
        // After release, waiting returns the result once. The job is then dropped, so getProgress
        // returns null and getUpdate throws IllegalArgumentException.
        FutureResponse<String> done = service.waitForFinalResponse(ft.jobId);
        assertTrue(done.hasResult);
        assertEquals("outer at 1.0", done.result);
        assertNull(service.getProgress(ft.jobId));
        assertThrows(IllegalArgumentException.class, () -> service.getUpdate(ft.jobId));
    }

    @Test
    public void abortInterruptsAtTheNextProgressUpdate() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        TestFuture ft = new TestFuture(() -> {
            // A 100-record state whose loop never ends on its own; only the abort, raised at a
            // progress update as InterruptedException, stops execute.
            FutureProgress.pushState("Looping", 100, StateUnit.RECORDS);
            started.countDown();
            while (true) {
                FutureProgress.incrementState(1);
            }
        });
        service.runFuture(ft, 0, null);
        // Abort only after the state has been pushed, so the interruption has an update to land
        // on.
        started.await();
        service.abort(ft.jobId);

        FutureResponse<String> done = service.waitForFinalResponse(ft.jobId);
        // An aborted job still reports hasResult with a null result, and the future keeps the
        // exception in storedException.
        assertTrue(done.aborted);
        assertTrue(done.hasResult);
        assertNull(done.result);
        assertTrue(ft.storedException instanceof InterruptedException);
    }

    @Test
    public void failureIsRethrownToTheCaller() {
        TestFuture ft = new TestFuture(() -> {
            throw new IllegalStateException("boom");
        });
        // runAndWait rethrows the body's exception with its own type and message rather than
        // wrapping it.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> service.runAndWait(ft, null));
        assertEquals("boom", e.getMessage());
    }
}
