package com.me.mdm.server.seqcommands;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Moves a device's sequence on when the response to its current step has been processed. The
 * response processors hand over a JSON object: resourceID, commandUUID (the step answered),
 * action (1 go on to the next step, 2 the sequence failed, 4 send the step again after "timeout"
 * ms, at most "retryCount" times; none leaves the sequence where it is), params (isNeedToRemove:
 * take the answered command out of the device's command queue; isAddToCommandScopeParams: keep
 * the other params for the later steps, in COMMAND_SCOPE_PARAMS) and isNotify (wake the device for
 * the step handed on). The state is kept in the tables SeqCmdDBUtil describes; a command that is
 * the current step of no sequence of the device is left alone.
 */
public class SeqCmdRepository {

    public static final int ACTION_NEXT = 1;
    public static final int ACTION_FAILED = 2;
    public static final int ACTION_RETRY = 4;

    private static final Logger LOGGER = Logger.getLogger("MDMSeqCmdLogger");

    public static void processSeqCommand(JSONObject response) throws Exception {
        Long resourceId = response.optLong("resourceID");
        String commandUUID = response.optString("commandUUID");
        int action = response.optInt("action", 0);
        JSONObject params = response.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        Long commandId = DeviceCommandRepository.getInstance().getCommandID(commandUUID);
        if (commandId == null) {
            LOGGER.log(Level.INFO, "No command {0}: sequence response of resource {1} ignored", new Object[]{commandUUID, resourceId});
            return;
        }
        SeqCmdDBUtil dbUtil = SeqCmdDBUtil.getInstance();
        DataObject seqDO = dbUtil.getRunningSequencesAtCommand(resourceId, commandId);
        if (seqDO.isEmpty()) {
            LOGGER.log(Level.INFO, "Command {0} is the current step of no sequence of resource {1}", new Object[]{commandUUID, resourceId});
            return;
        }
        if (params.optBoolean("isNeedToRemove", false)) {
            dbUtil.removeCommandFromDevice(resourceId, commandId);
        }
        long now = System.currentTimeMillis();
        boolean handedOn = false;
        Iterator<Row> rows = seqDO.getRows(SeqCmdDBUtil.RESOURCE_SEQ);
        while (rows.hasNext()) {
            Row row = rows.next();
            if (params.optBoolean("isAddToCommandScopeParams", false)) {
                addToCommandScopeParams(row, params);
            }
            if (action == ACTION_NEXT) {
                Long nextCommandId = dbUtil.getNextStep((Long) row.get("SEQUENTIAL_COMMAND_ID"), commandId);
                if (nextCommandId == null) {
                    row.set("STATUS", SeqCmdDBUtil.COMPLETED);
                } else {
                    DeviceCommandRepository.getInstance().assignCommandToDevices(nextCommandId, Arrays.asList(resourceId));
                    row.set("CURRENT_COMMAND_ID", nextCommandId);
                    row.set("STATUS", SeqCmdDBUtil.IN_PROGRESS);
                    row.set("RETRY_COUNT", 0);
                    row.set("NEXT_ATTEMPT_AT", null);
                    handedOn = true;
                }
            } else if (action == ACTION_FAILED) {
                row.set("STATUS", SeqCmdDBUtil.FAILED);
            } else if (action == ACTION_RETRY) {
                int retries = row.get("RETRY_COUNT") == null ? 0 : ((Number) row.get("RETRY_COUNT")).intValue();
                if (retries < response.optInt("retryCount", 0)) {
                    row.set("RETRY_COUNT", retries + 1);
                    row.set("NEXT_ATTEMPT_AT", now + response.optLong("timeout", 0L));
                    row.set("STATUS", SeqCmdDBUtil.QUEUED);
                } else {
                    row.set("STATUS", SeqCmdDBUtil.FAILED);
                }
            }
            row.set("UPDATED_AT", now);
            seqDO.updateRow(row);
            LOGGER.log(Level.INFO, "Sequence {0} of resource {1}: action {2} on {3}, status now {4}", new Object[]{row.get("SEQUENTIAL_COMMAND_ID"), resourceId, action, commandUUID, row.get("STATUS")});
        }
        DataAccess.update(seqDO);
        if (handedOn && response.optBoolean("isNotify", false)) {
            List resourceList = new ArrayList();
            resourceList.add(resourceId);
            NotificationHandler.getInstance().SendNotification(resourceList);
        }
    }

    private static void addToCommandScopeParams(Row row, JSONObject params) {
        String stored = (String) row.get("COMMAND_SCOPE_PARAMS");
        JSONObject scopeParams = stored == null ? new JSONObject() : new JSONObject(stored);
        for (String key : params.keySet()) {
            if (!key.equals("isAddToCommandScopeParams") && !key.equals("isNeedToRemove")) {
                scopeParams.put(key, params.get(key));
            }
        }
        row.set("COMMAND_SCOPE_PARAMS", scopeParams.toString());
    }
}
