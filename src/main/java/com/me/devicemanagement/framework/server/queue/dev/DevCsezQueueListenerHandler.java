/*
 * Keeps one shared listener list and, only while SyMUtil.isCsezDevMode() is true, sends a pre- or
 * post-processing event to each listener in list order. The metadata overload unwraps the queue
 * name and delegates to the name-based one.
 */
package com.me.devicemanagement.framework.server.queue.dev;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;

public class DevCsezQueueListenerHandler {
    public static final int PRE_PROC_EVENT = 1;
    public static final int POST_PROC_EVENT = 2;

    /**
     * Starts empty; with no entries, invokeListeners returns without calling anything.
     */
    private final List<DevCsezQueueListener> queueListenerList = new ArrayList<>();

    private DevCsezQueueListenerHandler() {}

    /**
     * The JVM builds INSTANCE once, on the first getInstance call, without explicit locking.
     */
    private static class Holder {
        private static final DevCsezQueueListenerHandler INSTANCE = new DevCsezQueueListenerHandler();
    }

    public static DevCsezQueueListenerHandler getInstance() {
        return DevCsezQueueListenerHandler.Holder.INSTANCE;
    }

    /**
     * Operations other than PRE_PROC_EVENT and POST_PROC_EVENT are ignored, and dev mode is
     * rechecked on every call.
     */
    public void invokeListeners(int operation, String queueName, DCQueueData qData) {
        if (SyMUtil.isCsezDevMode()) {
            if (operation == PRE_PROC_EVENT) {
                for(DevCsezQueueListener listener : queueListenerList) {
                    listener.handlePre(queueName, qData);
                }
            } else if (operation == POST_PROC_EVENT) {
                for(DevCsezQueueListener listener : queueListenerList) {
                    listener.handlePost(queueName, qData);
                }
            }
        }
    }

    public void invokeListeners(int operation, DCQueueMetaData qMeta, DCQueueData qData) {
        // Null metadata skips everything, including the dev-mode check.
        if (qMeta != null) {
            invokeListeners(operation, qMeta.queueName, qData);
        }
    }

}
