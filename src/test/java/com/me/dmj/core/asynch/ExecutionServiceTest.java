/*
 * Submits tasks built on AsyncExecReq to ExecutionService and reads their outcome through
 * getResult. The helper task either throws the failure it was given or returns its text followed
 * by the running thread's name, which shows where it ran.
 */
package com.me.dmj.core.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Tasks run apart from the caller: the result comes back, and so does the task's own failure. */
class ExecutionServiceTest {

    /**
     * Builds an anonymous request whose processData reports the name of the thread that ran it.
     */
    private static AsyncExecReq<String> task(String result, Exception failure) {
        return new AsyncExecReq<String>(ThreadPoolExecutorModel.newBuilder().setDynamicUse(true).build(), true) {
            @Override
            public String processData() throws Exception {
                if (failure != null) {
                    throw failure;
                }
                return result + Thread.currentThread().getName();
            }
        };
    }

    @Test
    void resultAndFailureComeBackToTheCaller() {
        AsyncExecReq<String> ok = task("ran in ", null);
        IllegalStateException boom = new IllegalStateException("boom");
        AsyncExecReq<String> failing = task(null, boom);
        ExecutionService.executeAsynchronously(ok);
        ExecutionService.executeAsynchronously(failing);
        // The expected text shows that processData ran on a thread named dmj-async rather than on
        // the caller's thread.
        assertEquals("ran in dmj-async", assertDoesNotThrowResult(ok));
        // The exact exception instance thrown in processData comes back, not wrapped in another
        // exception.
        assertSame(boom, assertThrows(IllegalStateException.class, failing::getResult));
        // A task that was never submitted refuses getResult with IllegalStateException.
        assertThrows(IllegalStateException.class, task("x", null)::getResult);
    }

    /**
     * Turns a checked failure into an AssertionError that carries it as the cause.
     */
    private static String assertDoesNotThrowResult(AsyncExecReq<String> task) {
        try {
            return task.getResult();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
