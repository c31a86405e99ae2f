package com.me.ems.summaryserver.probe.pushtosummary;

import java.util.Map;

/**
 * Sends a probe's data to its summary server through a queue.
 */
public interface PushToSummaryInitializer {

    /** Queues a request to the summary server: its URL, method, headers, body and file to upload. */
    void addToSummaryQueue(String url, String method, Map headers, Object body, String filePath) throws Exception;
}
