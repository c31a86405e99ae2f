/*
 * Drives a DCQueue with a processor that records each item's file name in a shared list and throws
 * when the item's data is fail. A suspended queue holds its items in memory. After resume, the
 * test polls the in-memory count and expects priority items first and the rest in order, with the
 * failing item dropped without blocking the others. It also checks that DCQueueHandler refuses an
 * unknown queue name yet reports zero items for it.
 */
package com.me.devicemanagement.framework.server.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DCQueueTest {

    /**
     * Thread-safe because the queue's worker adds to it while the test thread reads it.
     */
    static final List<String> PROCESSED = new CopyOnWriteArrayList<>();

    static class RecordingProcessor extends DCQueueDataProcessor {
        @Override
        public void processData(DCQueueData qData) {
            if ("fail".equals(qData.queueData)) {
                throw new IllegalStateException("processing failed");
            }
            PROCESSED.add(qData.fileName);
        }
    }

    private static DCQueueData item(String fileName, boolean priority) {
        DCQueueData data = new DCQueueData();
        data.fileName = fileName;
        data.priority = priority;
        data.queueData = "data";
        return data;
    }

    private static void waitFor(DCQueue queue) throws InterruptedException {
        // Polls every 20 ms, up to 100 times (about two seconds), and returns early once nothing
        // is held in memory. It never fails itself; the asserts after it do.
        for (int i = 0; i < 100 && queue.getMemoryCount() > 0; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void suspendedQueueKeepsItsItemsAndProcessesThemInOrderOnResume() throws Exception {
        DCQueueMetaData metaData = new DCQueueMetaData();
        metaData.queueName = "dcqueue-test";
        DCQueue queue = new DCQueue(metaData, new RecordingProcessor());
        queue.suspendQExecution();
        queue.addToQueue(item("first", false));
        // The test expects this item's data to reach the processor as fail, so this item throws.
        queue.addToQueue(item("failing", false), "fail");
        queue.addToQueue(item("second", false));
        queue.addToQueue(item("urgent", true));
        // The pause gives a worker time to act; PROCESSED still empty with 4 items held shows the
        // suspended queue processed nothing.
        Thread.sleep(200);
        assertTrue(PROCESSED.isEmpty());
        assertEquals(4, queue.getMemoryCount());

        queue.resumeQExecution();
        waitFor(queue);
        // urgent was added last but has priority true, so it comes first, and failing is absent
        // from the list.
        assertEquals(List.of("urgent", "first", "second"), PROCESSED, "priority first; a failing item does not stop the queue");
        assertEquals(0, queue.getMemoryCount());
    }

    @Test
    void queueWithoutProcessorIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> DCQueueHandler.getQueue("no-such-queue"));
        // For an unknown name, getMemoryCount gives 0 instead of throwing as getQueue does.
        assertEquals(0, new DCQueueHandler().getMemoryCount("no-such-queue"));
    }
}
