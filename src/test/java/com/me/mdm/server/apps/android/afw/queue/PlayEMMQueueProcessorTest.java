/*
 * Starts the server once for the class and checks that a removal retry sent through the Google
 * management queue clears a business store's pending retry mark. The retry command constant is
 * used both as the business store parameter name and as the queue command. The test sets the mark
 * to "true", posts the queue entry with the store id, then polls until the processor running in
 * the server changes the value.
 */
package com.me.mdm.server.apps.android.afw.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.mdm.server.apps.android.afw.task.AFWRetryTask;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Google management queue's processor, fed as the app removal retry task feeds it. */
class PlayEMMQueueProcessorTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void removalRetryClearsTheBusinessStoresPendingRetryMark() throws Exception {
        // Ids derived from nanoTime vary between runs; the remainder stays below 100,000,000, so
        // this id stays in 700,000,000–799,999,999.
        long businessStoreId = 700_000_000L + System.nanoTime() % 100_000_000L;
        long customerId = 900_000_000L + System.nanoTime() % 100_000_000L;
        String mark = AFWRetryTask.RetryCommands.REMOVE_APPLICATION_RETRY_PO;
        MDBusinessStoreUtil.addOrUpdateBusinessStoreParam(mark, "true", businessStoreId);

        JSONObject queueData = new JSONObject();
        queueData.put("BUSINESSSTORE_ID", businessStoreId);
        new PlayEMMQueueHandler().postDataToQueue(customerId, mark, queueData);

        // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the value is no
        // longer "true".
        for (int i = 0; i < 100 && "true".equals(MDBusinessStoreUtil.getBusinessStoreParamValue(mark, businessStoreId)); i++) {
            Thread.sleep(100);
        }
        // A cleared mark reads back as an empty string rather than null.
        assertEquals("", MDBusinessStoreUtil.getBusinessStoreParamValue(mark, businessStoreId));
    }
}
