/*
 * Updates the device's FileVault inventory from a queued disk-management report. It loads the
 * device's stored MDMDeviceFileVaultInfo row into a map keyed by FDE_ names, overwrites only the
 * encryption flag with the reported value, and passes the map to
 * MDMInvDataPopulator.checkAndUpdateFilevaultInfo. Errors are logged and the method returns null.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeclarativeManagementDeviceFilevaultInfoResponse  implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger;
    public DeclarativeManagementDeviceFilevaultInfoResponse(){
        logger =  Logger.getLogger("MDMDeclarativeMgmtLogger");
    }

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            logger.log(Level.INFO, "inside DeclarativeManagementDeviceFilevaultInfoResponse.processQueuedCommand()");
            Long resourceId = params.optLong("RESOURCE_ID");
            JSONObject filevaultDetailJson = params.getJSONObject("message").optJSONObject("diskmanagement");
            // optBoolean yields false when "enabled" is absent, so a report without it is recorded
            // as encryption disabled.
            boolean isFilevaultEnabled = filevaultDetailJson.optJSONObject("filevault").optBoolean("enabled");
            // get the filevault info from device-filevault-info table
            HashMap filevalutHash = getFilevalutInfoHashFromResource(resourceId);
            // update with current filevault status
            filevalutHash.put(MDM_FILEVAULT_COLUMN_MAPPING.get("IS_ENCRYPTION_ENABLED"), String.valueOf(isFilevaultEnabled));
            // update file-vault info in corresponding tables
            MDMInvDataPopulator.checkAndUpdateFilevaultInfo(resourceId, filevalutHash);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while process DDM device file-vault response", ex);
        }

        return null;
    }

    /**
     * Returns an empty map when the device has no FileVault row or loading fails. Only columns
     * listed in MDM_FILEVAULT_COLUMN_MAPPING are copied; each is renamed to its FDE_ key and
     * turned into a string with String.valueOf, so a null column becomes "null".
     */
    private HashMap getFilevalutInfoHashFromResource(Long resourceID){
        HashMap filevaltInfo = new HashMap();
        try{
            DataObject filevaltInfoDO = MDMInvDataPopulator.getMacFileVaultDO(resourceID);
            if(filevaltInfoDO != null && !filevaltInfoDO.isEmpty()){
                Row securityInfoRow = filevaltInfoDO.getFirstRow("MDMDeviceFileVaultInfo");
                List columnList = securityInfoRow.getColumns();
                for(Object colnName: columnList){
                    String columnName = (String) colnName;
                    if (MDM_FILEVAULT_COLUMN_MAPPING.containsKey(columnName)) {
                        Object deviceVal = securityInfoRow.get(columnName);
                        filevaltInfo.put(MDM_FILEVAULT_COLUMN_MAPPING.get(columnName), String.valueOf(deviceVal));
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception while construct the device security info hash map", e);
        }
        return filevaltInfo;
    }

    /**
     * Maps MDMDeviceFileVaultInfo column names to the FDE_ keys used in the map passed to
     * checkAndUpdateFilevaultInfo. A column not listed here is ignored.
     */
    private static final HashMap<String, String> MDM_FILEVAULT_COLUMN_MAPPING = new HashMap<String, String>() {{

        put("IS_ENCRYPTION_ENABLED", "FDE_Enabled");
        put("IS_INSTITUTION_RECOVERY_KEY", "FDE_HasInstitutionalRecoveryKey");
        put("IS_PERSONAL_RECOVERY_KEY", "FDE_HasPersonalRecoveryKey");
        put("PERSONAL_RECOVERY_KEY_IDENTIFIER", "FDE_PersonalRecoveryKeyDeviceKey");
        put("PERSONAL_RECOVERY_KEY", "FDE_PersonalRecoveryKeyCMS");

    }};

}
