/*
 * Builds the plist command string for Apple declarative management commands, choosing the command
 * by the device command's UUID. createCmdQuery hands the UUID and resource ID to a private builder
 * and turns the payload it gets back into a string. The builder knows three UUIDs: initial, sync
 * and custom sync. Both sync variants attach a Base64-encoded JSON of sync tokens under the "Data"
 * key. Custom sync also needs a feature flag and takes its token from the applied time of the
 * first matching collection-to-resource row. Any other UUID, a disabled flag or any exception
 * gives null.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.Base64;
import com.dd.plist.NSData;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppleDeclarativeManagementQueryGenerator implements CommandQueryCreator {
    /**
     * Uses the declarative management logger name, so these messages appear beside the handler's
     * own logs.
     */
    private final Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public String createCmdQuery(DeviceCommand deviceCommand, String strUDID, Long resourceID, HashMap requestMap) throws Exception {
        // Stays null when the builder returns null or throws, so the caller gets null instead of a
        // query.
        String strQuery = null;
        try{
            IOSCommandPayload createDeclarativeManagementCommand = createDeclarativeManagementCommand(deviceCommand.commandUUID, resourceID);
            strQuery = createDeclarativeManagementCommand != null ? createDeclarativeManagementCommand.toString() : null;
        }catch(Exception ex){
            // The exception is logged and not rethrown, despite the throws clause; a null UUID,
            // whose equalsIgnoreCase call throws a NullPointerException, also ends here.
            logger.log(Level.SEVERE, "Exception in Apple Declarative Management query generation.. ",ex);
        }
        return strQuery;
    }

    /**
     * UUIDs are matched without regard to case, but the payload is always stamped with the fixed
     * spelling; an unmatched UUID leaves the result null.
     */
    private IOSCommandPayload createDeclarativeManagementCommand(String commandUUID, Long resourceID) throws Exception{
        IOSCommandPayload commandPayload = null;
            if(commandUUID.equalsIgnoreCase("InitialDeclarativeManagement")){
                commandPayload = PayloadHandler.createCommandPayload("DeclarativeManagement");
                commandPayload.setCommandUUID("InitialDeclarativeManagement", false);
                logger.log(Level.INFO, "{0} Command has been created successfully", new Object[]{"InitialDeclarativeManagement"});
            }
            else if (commandUUID.equalsIgnoreCase("SyncDeclarativeManagement")) {
                commandPayload = PayloadHandler.createCommandPayload("DeclarativeManagement");
                commandPayload.setCommandUUID("SyncDeclarativeManagement", false);
                DeclarativeManagementHandler handler = new DeclarativeManagementHandler();
                // The stored server token for this device, together with the current time, is
                // turned into the sync token JSON.
                String syncToken = handler.getDeclarationServerTokenForDevice(resourceID);
                JSONObject syncTokenJson = handler.getSyncTokens(syncToken, new Date());
                // The JSON is Base64-encoded with the platform default charset; NSData's string
                // constructor takes Base64 text, so the plist data value holds the JSON bytes.
                NSData nsData = new NSData(Base64.encodeBytes(syncTokenJson.toString().getBytes()));
                commandPayload.getCommandDict().put("Data",nsData);
                logger.log(Level.INFO, "{0} Command has been created successfully", new Object[]{"SyncDeclarativeManagement"});
            }
            else if (commandUUID.equalsIgnoreCase("SyncCustomDeclarativeManagement")) {
                // With the flag off, no payload is made and the method returns null after the else
                // branch logs.
                if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableDDMCustomConfig")) {
                    commandPayload = PayloadHandler.createCommandPayload("DeclarativeManagement");
                    commandPayload.setCommandUUID("SyncCustomDeclarativeManagement", false);
                    SelectQuery customDDMSelectQuery = new DeclarativeManagementHandler().getCustomDDMSelectQuery(resourceID, null);
                    DataObject dataObject = MDMUtil.getPersistence().get(customDDMSelectQuery);
                    // With no matching rows, the command is still sent, but without a "Data"
                    // entry.
                    if (!dataObject.isEmpty()) {
                        Row row = dataObject.getFirstRow("CollnToResources");
                        // The same applied time serves as both token and timestamp; for example,
                        // 1700000000000 becomes the token "1700000000000" and a date at that
                        // millisecond. A null value fails when it is unboxed for the Date.
                        Long lastModifiedTime = (Long) row.get("APPLIED_TIME");
                        JSONObject customSyncTokenJson = new DeclarativeManagementHandler().getSyncTokens(String.valueOf(lastModifiedTime), new Date(lastModifiedTime));
                        NSData nsData = new NSData(Base64.encodeBytes(customSyncTokenJson.toString().getBytes()));
                        commandPayload.getCommandDict().put("Data", nsData);

                    }
                    // Logged whenever the flag is on, whether or not Data was attached.
                    logger.log(Level.INFO, "{0} Command has been created successfully", new Object[]{"SyncCustomDeclarativeManagement"});
                }
                else {
                    logger.log(Level.INFO, "Unable to create an {0} command for this device {1}", new Object[]{"SyncCustomDeclarativeManagement", resourceID});
                }
            }

        // May log a null payload when no branch built one.
        logger.log(Level.FINE, "{0} Command Payload Data : {1}", new Object[]{"DeclarativeManagement", commandPayload});
        return commandPayload;
    }
}
