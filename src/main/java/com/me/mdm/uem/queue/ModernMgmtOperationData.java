package com.me.mdm.uem.queue;

import org.json.JSONObject;

/**
 * The work of one queued modern management operation. An implementation is rebuilt on the queue's
 * side from toJSON() through its constructor taking that JSONObject, and then processData() runs.
 */
public interface ModernMgmtOperationData {

    void processData();

    JSONObject toJSON();
}
