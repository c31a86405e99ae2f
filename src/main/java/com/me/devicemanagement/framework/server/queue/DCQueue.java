/*
 * Keeps items in memory and hands them, one at a time, to a processor on a single daemon worker
 * thread named after the queue. addToQueue places an item in the pending deque, counts it, then
 * calls drain. drain submits at most one worker loop at a time, and that loop polls items until
 * the deque is empty or the queue is suspended. The deque and the suspended and draining flags are
 * all guarded by synchronizing on pending. Compressed text items are first uncompressed by a
 * product helper class that is loaded once by reflection.
 */
package com.me.devicemanagement.framework.server.queue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A processing queue: items are handed, one at a time and in the order added (items with priority first), to the
 * queue's processor on the queue's own thread. A suspended queue keeps its items until it is resumed. An item posted
 * compressed is handed on as the text the product's queue helper (DM_QUEUE_HELPER_CLASS) uncompresses it to.
 */
public class DCQueue {

    private static final Logger LOGGER = Logger.getLogger("DCQueueLogger");

    private final DCQueueMetaData metaData;

    private final DCQueueDataProcessor processor;

    private final Deque<DCQueueData> pending = new ArrayDeque<>();

    /**
     * Decremented only in the finally block after processing, so the count includes the item being
     * processed at that moment.
     */
    private final AtomicLong inMemory = new AtomicLong();

    private final ExecutorService worker;

    /**
     * The worker checks this before each poll, so suspending takes effect after the current item
     * and leaves the rest queued.
     */
    private boolean suspended;

    /**
     * True while a worker loop is submitted or running. It keeps a second loop from starting, so
     * items are processed strictly in order.
     */
    private boolean draining;

    public DCQueue(DCQueueMetaData metaData, DCQueueDataProcessor processor) {
        this.metaData = metaData;
        this.processor = processor;
        // A single thread means one item at a time in queue order. Being a daemon, it does not
        // keep the JVM alive.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "DCQueue-" + metaData.queueName);
            thread.setDaemon(true);
            thread.setContextClassLoader(DCQueue.class.getClassLoader());
            return thread;
        });
    }

    public DCQueueMetaData getQueueMetaData() {
        return metaData;
    }

    public void addToQueue(DCQueueData qData) {
        synchronized (pending) {
            // A priority item goes after the priority items already waiting but before every item
            // without priority.
            if (qData.priority) {
                addPriority(qData);
            } else {
                pending.addLast(qData);
            }
            inMemory.incrementAndGet();
        }
        // Called outside the lock, because drain takes the lock itself and then hands the work to
        // the executor.
        drain();
    }

    /**
     * Adds the item with the given content as its data.
     */
    public void addToQueue(DCQueueData qData, String content) {
        // Replaces whatever data the item already held before it is queued.
        qData.queueData = content;
        addToQueue(qData);
    }

    /** The items added and not yet processed. */
    public long getMemoryCount() {
        return inMemory.get();
    }

    public boolean isQueueSuspended() {
        synchronized (pending) {
            return suspended;
        }
    }

    public void suspendQExecution() {
        synchronized (pending) {
            suspended = true;
        }
    }

    public void resumeQExecution() {
        synchronized (pending) {
            suspended = false;
        }
        // The worker loop ends when it finds the queue suspended, so a new loop has to be started
        // to go on.
        drain();
    }

    /**
     * The caller must hold the lock on pending. For example, with [P1, P2, N1] and new item P3: P1
     * and P2 move to ahead, P3 goes to the front, then P2 and P1 are put back in front of it,
     * giving [P1, P2, P3, N1].
     */
    private void addPriority(DCQueueData qData) {
        Deque<DCQueueData> ahead = new ArrayDeque<>();
        while (!pending.isEmpty() && pending.peekFirst().priority) {
            ahead.addLast(pending.pollFirst());
        }
        pending.addFirst(qData);
        while (!ahead.isEmpty()) {
            pending.addFirst(ahead.pollLast());
        }
    }

    private static DCQueueHelper helper = null;

    /**
     * When creation fails, helper stays null, so the next compressed item tries again; the
     * exception is logged by the worker and the item is counted down.
     */
    private static synchronized DCQueueHelper queueHelper() {
        if (helper == null) {
            try {
                helper = (DCQueueHelper) Class.forName(com.me.devicemanagement.framework.server.util.ProductClassLoader
                        .getSingleImplProductClass("DM_QUEUE_HELPER_CLASS")).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to create the queue helper", ex);
            }
        }
        return helper;
    }

    private void drain() {
        synchronized (pending) {
            // An item added while a loop is running is picked up by that loop. The loop checks for
            // empty and clears draining under this same lock, so no item can be left without a
            // loop.
            if (draining || suspended || pending.isEmpty()) {
                return;
            }
            draining = true;
        }
        worker.execute(() -> {
            while (true) {
                DCQueueData next;
                synchronized (pending) {
                    if (suspended || pending.isEmpty()) {
                        draining = false;
                        return;
                    }
                    next = pending.pollFirst();
                }
                try {
                    // Only String data is uncompressed. A null result keeps the data as it was.
                    if (next.isCompressed && next.queueData instanceof String) {
                        String text = queueHelper().unCompressString(next);
                        next.queueData = text != null ? text : next.queueData;
                    }
                    processor.processData(next);
                } catch (RuntimeException | LinkageError ex) {
                    LOGGER.log(Level.SEVERE, "Queue " + metaData.queueName + " failed to process " + next.fileName, ex);
                } finally {
                    inMemory.decrementAndGet();
                }
            }
        });
    }
}
