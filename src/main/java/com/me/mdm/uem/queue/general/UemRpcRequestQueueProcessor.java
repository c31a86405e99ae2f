package com.me.mdm.uem.queue.general;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the remote procedure calls UemRpcRequestQueueAdder queued (data type 403, UEM_RPC_REQUEST): the queued
 * {className, methodName, paramsJSON} is handed, as {"strData": paramsJSON}, to the handler of its methodName.
 */
public class UemRpcRequestQueueProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    // Maps a queued method name to the handler class that runs it
    private static final Map<String, String> RPC_HANDLERS = new HashMap<>();

    static {
        RPC_HANDLERS.put("addScheduleOsUpdate", "com.me.mdm.uem.rpc.patch.PatchScheduleOsUpdateRpcHandler");
        RPC_HANDLERS.put("addOsUpdateStatus", "com.me.mdm.uem.rpc.patch.PatchOsUpdateStatusRpcHandler");
    }

    @Override
    public void processData(DCQueueData qData) {
        try {
            JSONObject rpcRequest = new JSONObject(String.valueOf(qData.queueData));
            String methodName = rpcRequest.getString("methodName");
            CommandResponseProcessor.QueuedResponseProcessor handler = (CommandResponseProcessor.QueuedResponseProcessor)
                    Class.forName(RPC_HANDLERS.get(methodName)).getDeclaredConstructor().newInstance();
            JSONObject params = new JSONObject().put("strData", rpcRequest.getJSONObject("paramsJSON").toString());
            JSONObject response = handler.processQueuedCommand(params);
            LOGGER.log(Level.INFO, "Queued UEM RPC {0} of {1} processed: {2}", new Object[]{methodName, qData.fileName, response});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to process the queued UEM RPC request " + qData.fileName, ex);
        }
    }
}
