/*
 * Declares internal-tool operations that each take a request JSON; all but createDemoUsers return
 * a JSON result.
 */
package com.me.mdm.api.internaltool;

import org.json.JSONObject;

public interface InternalToolInterface {
    /**
     * Returns nothing, so callers learn of failure only through a thrown exception.
     */
    void createDemoUsers(JSONObject reqJSON) throws Exception;

    JSONObject refreshQueue(JSONObject reqJSON) throws Exception;

    JSONObject suspendQueue(JSONObject reqJSON) throws Exception;

    JSONObject resumeQueue(JSONObject reqJSON) throws Exception;

    JSONObject simulateDevices(JSONObject reqjson) throws Exception;

    JSONObject simulateGroups(JSONObject reqjson) throws Exception;

    JSONObject simulateScanDevices(JSONObject reqjson) throws Exception;
}
