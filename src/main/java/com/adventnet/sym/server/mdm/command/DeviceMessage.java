package com.adventnet.sym.server.mdm.command;

import org.json.JSONObject;

/**
 * The answer the server gives a device to one of its requests: the status (e.g. "Acknowledged",
 * "Error") and, where there is more to say, the response body (e.g. ErrorCode and ErrorMessage).
 */
public class DeviceMessage {

    public String status;
    public JSONObject messageResponse;
}
