/*
 * Consumes queued work-mode settings messages. The payload is parsed as JSON, and only the
 * ConfigureWorkModeSettings type does work: it either removes work-mode settings for the customer
 * and user, or maps existing resources to new mode settings using the two id lists. Any exception
 * is logged rather than rethrown.
 */
package com.me.mdm.server.inv.queue;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.mdm.server.switchmodes.ConfigureWorkModeSettingsForDevice;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvSettingsCommandProcessor extends DCQueueDataProcessor
{
    private Logger logger = Logger.getLogger("InventoryLog");
    @Override
    public void processData(DCQueueData dcQueueData)
    {
        this.logger.log(Level.INFO, "InvSettingsCommandProcessor is starting to consume queue file name - {0}  Started at - {1}", new Object[]{dcQueueData.fileName, MDMUtil.getCurrentTimeInMillis()});

        try{
            JSONObject jsonData = new JSONObject(dcQueueData.queueData.toString());
            // Going through toString lets the id be stored as either a JSON number or a numeric
            // string; a missing key throws and ends in the catch below.
            Long customerID = Long.parseLong(jsonData.get("CUSTOMER_ID").toString());
            Long userId = Long.parseLong(jsonData.get("USER_ID").toString());
            String msgType = jsonData.get("MessageType").toString();
            if (msgType.equals("ConfigureWorkModeSettings")) {
                // Both arrays are read before the deletion check, so a message without them fails
                // even when it only deletes settings.
                List skipAlreadyConfiguredSets = ((JSONArray) jsonData.get("notModifiedSetIds")).toList();
                List modifiedModeIds = ((JSONArray) jsonData.get("modifiedModeIds")).toList();

                // The value must be a JSON boolean; a string such as "true" fails the cast.
                Boolean isConfigurationDeleted = (Boolean) jsonData.get("isSettingsDeleted");
                if(isConfigurationDeleted){
                    new ConfigureWorkModeSettingsForDevice().removeWorkModeSettingsFromDevice(customerID, userId);
                }
                else {
                    new ConfigureWorkModeSettingsForDevice().mapExistingResourceWithNewModeSettings(customerID, userId, skipAlreadyConfiguredSets, modifiedModeIds);
                }

                this.logger.log(Level.INFO, "ConfigureWorkModeForDevice Task Queue was consumed for customerId {0} - file {1} - Completed at - {2}`", new Object[]{customerID, dcQueueData.fileName, MDMUtil.getCurrentTimeInMillis()});
            }
            else{
                // Other message types are logged and otherwise ignored.
                this.logger.log(Level.INFO, "{0} messageType doesn't have any implementation in InvSettingsCommandProcessor", msgType);
            }
        }
        catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception while consuming InvSettingsCommandProcessor - {0}", ex);
        }
    }
}
