/*
 * Builds the sequential command payload for a policy by scanning the configured data objects for
 * an app lock config. Unless one still has kiosk mode 3, it asks IOSRemoveAppLockSeqCmd to add the
 * single web app kiosk removal command. Both arrays are wrapped under "collection" and stay empty
 * when no removal is added.
 */
package com.me.mdm.server.seqcommands.ios.policy;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.seqcommands.ios.PolicySpecificSeqCommand;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Create the right remove commands based on the received app config params.
 */

public class IOSRemoveSingleWebKioskSeqCmd implements PolicySpecificSeqCommand
{		
	@Override
	public JSONObject getSequentialCommandForPolicy(List configDoList, JSONObject policyParams) throws Exception
	{
		JSONObject seqCmdObject = new JSONObject();
		JSONObject collectionObject = new JSONObject();
		JSONArray metaDataList = new JSONArray();
		JSONArray collectionArray = new JSONArray();

        try {
            // Starts as true, and only a config still in mode 3 turns it false; once false it
            // stays false for the remaining entries.
            boolean needToCreateRemoveCommand = true;
            for (int i = 0; i < configDoList.size(); i++) {
                DataObject dataObject = (DataObject) configDoList.get(i);
                // A null CONFIG_ID would throw on equals.
                Integer configID = (Integer) dataObject.getFirstValue("ConfigData", "CONFIG_ID");
                // 183: app lock config
                if (configID.equals(183)) {
                    Row appLockRow = dataObject.getRow("AppLockPolicy");
                    int kioskMode = (Integer) appLockRow.get("KIOSK_MODE");
					// 3: single web app kiosk mode is still configured, so nothing to remove
					if(kioskMode == 3) {
                        needToCreateRemoveCommand = false;
                    }
                }
            }
            if (needToCreateRemoveCommand) {
				// Fills both arrays in place.
				new IOSRemoveAppLockSeqCmd().addRemoveSingleWebAppKioskCommand(policyParams, metaDataList, collectionArray);
            }
			collectionObject.put("metaDataList", metaDataList);
			collectionObject.put("collectionArray", collectionArray);
			
			seqCmdObject.put("collection", collectionObject);
			return seqCmdObject;
        }catch (Exception ex) {
			// Rethrows unchanged, so callers see the original exception.
			throw ex;
		}
	}
	
}
