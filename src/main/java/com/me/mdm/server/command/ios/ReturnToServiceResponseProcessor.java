/*
 * Processes a device's reply to a Return to Service command by updating the recent command status
 * record and writing an event log entry. Acknowledged sets status 2 with a success remark. Error
 * or CommandFormatError sets status 0, stores the localized error and resets the managed device's
 * remarks. A failed command whose UUID carries "Erid" also has its enrollment request row deleted.
 * The status is saved and event 2051 is logged only when the status record has ADDED_BY.
 * Exceptions propagate to the caller, and the method always returns null.
 */
package com.me.mdm.server.command.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.mdm.DeviceDetails;
import com.adventnet.sym.server.mdm.command.CommandUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.command.CommandStatusHandler;
import com.me.mdm.server.ios.error.IOSErrorStatusHandler;

import org.json.JSONObject;

public class ReturnToServiceResponseProcessor implements CommandResponseProcessor.QueuedResponseProcessor {
    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        Long resourceID = params.optLong("resourceId");
        DeviceDetails deviceDetail = new DeviceDetails(resourceID);
        String commandUUID = params.optString("strCommandUuid");
        String strStatus = params.optString("strStatus");
        String remarks = "";
        // Arguments are joined with "@@@"; this name-plus-serial default is the base for the
        // failure arguments.
        String remarkArgs = deviceDetail.name+"@@@"+deviceDetail.serialNumber;
        // The command ID is looked up by the fixed command name, not by the incoming UUID, so any
        // Return to Service UUID maps to the same record.
        Long commandId = CommandUtil.getCommandIDFromCommandUUID("ReturnToService");
        JSONObject commandStatusJSON = new CommandStatusHandler().getRecentCommandInfo(resourceID, commandId);
        commandStatusJSON.put("COMMAND_ID", commandId);
        commandStatusJSON.put("RESOURCE_ID", resourceID);
        boolean isFailed = false;

        if (strStatus.equalsIgnoreCase("Acknowledged")) {
            commandStatusJSON.put("COMMAND_STATUS", 2);
            remarks = "mdm.actionlog.return_to_service.command_success";
            // A success entry carries only the device name.
            remarkArgs = deviceDetail.name;
        } else if (strStatus.equalsIgnoreCase("Error") || strStatus.equalsIgnoreCase("CommandFormatError")) {
            isFailed = true;
            commandStatusJSON.put("COMMAND_STATUS", 0);
            IOSErrorStatusHandler statusHandler = new IOSErrorStatusHandler();
            JSONObject errorDetails = statusHandler.getIOSErrors(commandUUID, params.optString("strData"), strStatus);
            String localRemarks = errorDetails.optString("LocalizedRemarks");
            remarks = "mdm.actionlog.return_to_service.failure";
            // A failure entry carries name@@@serial@@@localized error.
            remarkArgs = remarkArgs + "@@@" + errorDetails.optString("LocalizedRemarks");
            commandStatusJSON.put("REMARKS", localRemarks);

            UpdateQuery updateQuery = new UpdateQueryImpl("ManagedDevice");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            // Resets the device's remarks to the enrollment-finished message key for this resource
            // only.
            updateQuery.setUpdateColumn("REMARKS", "dc.mdm.db.agent.enroll.agent_enroll_finished");
            DataAccess.update(updateQuery);

            // The check is case-sensitive, so only UUIDs with exactly "Erid" go on to parse an ID.
            if (commandUUID.contains("Erid")) {
                // Enrollment request id is the value of the second ';'-separated part of the command UUID
                Long erid = Long.valueOf(commandUUID.split(";")[1].split("=")[1]);
                // For example, "ReturnToService;Erid=123" gives "Erid=123" and then 123; a UUID
                // without both separators throws here and escapes the method.
                DataAccess.delete("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
            }

        }

        // Without ADDED_BY, neither the status nor the event log is written, although the failure
        // updates above have already been applied.
        if (commandStatusJSON.has("ADDED_BY")) {
            CommandStatusHandler.populateCommandStatus(commandStatusJSON);
            // A missing or unreadable ADDED_BY resolves as user ID -1.
            String userName = DMUserHandler.getUserNameFromUserID(JSONUtil.optLongForUVH(commandStatusJSON, "ADDED_BY", -1L));
            // Both branches log event 2051; remarks and remarkArgs already hold the key and
            // arguments for the outcome.
            if (isFailed) {
                MDMEventLogHandler.getInstance().MDMEventLogEntry(2051, resourceID, userName, remarks, remarkArgs,
                        deviceDetail.customerId);
            } else {
                MDMEventLogHandler.getInstance().MDMEventLogEntry(2051, resourceID, userName, remarks, remarkArgs,
                        deviceDetail.customerId);
            }
        }

        // Always null, so callers get no response JSON from this processor.
        return null;
    }
}
