/*
 * Handles a queued client-capabilities report from a device. It reads the resource ID that the
 * queue processor added, converts the report into the supported payload set and stores it for the
 * device. When the capabilities were newly added, it also pushes a SyncDeclarativeManagement
 * command for that single device.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.ios.declarativeMgmt.status.DDMStatusResponseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeclarativeManagementClientCapabilitiesResponse implements CommandResponseProcessor.QueuedResponseProcessor {

    private Logger logger;
    public DeclarativeManagementClientCapabilitiesResponse(){
        logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    }

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            logger.log(Level.INFO, "inside DeclarativeManagementClientCapabilitiesResponse.processQueuedCommand()");
            Long resourceId = params.optLong("RESOURCE_ID");
            // The flag is computed before the payloads are stored; it is then passed to the store
            // call and also decides the sync push below.
            boolean isNewlyAddedClientCapabilities = new DeclarativeManagementHandler().checkIfNewlyAddedClientCapabilitiesForDevice(resourceId);
            JSONObject supportedClientCapabilities = DDMStatusResponseUtil.supportedClientCapabilitiesPayloads(params);
            //add or update the supported-payload details for the device
            new DeclarativeManagementHandler().addOrUpdateDDMSupportedPayloadsForDevice(resourceId, supportedClientCapabilities, isNewlyAddedClientCapabilities);
            logger.log(Level.INFO, "Successfully added or updated the client-capability details for resource : {0}, UDID: {1}.", new Object[]{resourceId, params.get("UDID")});
            if (isNewlyAddedClientCapabilities) {
                List resList = new ArrayList();
                resList.add(resourceId);
                new DeclarativeManagementHandler().pushAppleSyncDeclarativeManagementCommand(resList, "SyncDeclarativeManagement");
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while process the declarative management client capabilities response", ex);
        }
        return null;
    }
}
