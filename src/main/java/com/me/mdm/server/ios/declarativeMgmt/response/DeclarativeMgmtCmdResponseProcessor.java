/*
 * Logs, at INFO, a device and command UUID whose queued response status is "Error" in any letter
 * case, and otherwise does nothing. It always returns null. optString gives empty strings for
 * absent keys, so the status comparison never sees null.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeclarativeMgmtCmdResponseProcessor implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        String strStatus = params.optString("strStatus");
        String strUDID = params.optString("strUDID");
        String strCommandUuid = params.optString("strCommandUuid");

        if (strStatus.equalsIgnoreCase("Error")) {
            logger.log(Level.INFO, "This {0} device not supported for this {1} command.", new Object[]{strUDID, strCommandUuid});
        }
        return null;
    }

}
