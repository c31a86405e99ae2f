/*
 * Contract for an async action handler: consume one parsed JSON payload.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction.processor;

import org.json.JSONObject;

public interface AsyncActionQueueProcessor {
    void processMessage(JSONObject inputJSON);
}
