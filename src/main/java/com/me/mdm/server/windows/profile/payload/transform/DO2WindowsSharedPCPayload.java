/*
 * Turns a stored shared-PC policy into Windows shared-PC payloads: an install payload built from
 * one policy row, and a remove payload that only switches shared-PC mode off. Each method creates
 * a fresh WindowsSharedPCPayload, fills it through typed setters keyed by setting name, and
 * returns it. Neither method throws; failures are logged and the payload built so far is returned.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;
import com.me.mdm.server.windows.profile.payload.WindowsSharedPCPayload;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2WindowsSharedPCPayload extends DO2WindowsPayload{

    /**
     * Shared by both methods; failures are recorded here at INFO level rather than passed to the
     * caller.
     */
    public Logger mdmdevicedatalogger = Logger.getLogger("MDMDeviceDataLogger");

    /**
     * Every column is read and cast before any setter runs, so a failure while reading yields an
     * empty payload rather than a partly filled one.
     */
    @Override
    public WindowsPayload createPayload(DataObject dataObject) {
        WindowsSharedPCPayload sharedPCPayload = new WindowsSharedPCPayload();
        try {
            // Only the first row of WpSharedPCPolicy is used; any further rows in the data object
            // are ignored.
            Row windowsSharedPCRow = dataObject.getFirstRow("WpSharedPCPolicy");

            // Each cast assumes the column's stored type. For example, if ACCOUNT_MODEL held a
            // Long, the cast would throw ClassCastException, the catch below would log it, and no
            // setting would be applied.
            Integer accountModel = (Integer) windowsSharedPCRow.get("ACCOUNT_MODEL");
            Integer deletionPolicy = (Integer) windowsSharedPCRow.get("DELETION_POLICY");
            Integer diskLevelCaching = (Integer) windowsSharedPCRow.get("DISK_LEVEL_CACHING");
            Integer diskLevelDeletion = (Integer) windowsSharedPCRow.get("DISK_LEVEL_DELETION");
            Boolean enableAccountManager = (Boolean) windowsSharedPCRow.get("ENABLE_ACCOUNT_MANAGER");
            Boolean enableSharedPCMode = (Boolean) windowsSharedPCRow.get("ENABLE_SHARED_PC_MODE");
            Integer inactiveThreshold = (Integer) windowsSharedPCRow.get("INACTIVE_THRESHOLD");
            Boolean enableSharedPCModeWithOneDriveSync = (Boolean) windowsSharedPCRow.get("ENABLE_SHARED_PC_MODE_WITH_ONEDRIVE_SYNC");
            String kioskModeAUMID = (String) windowsSharedPCRow.get("KIOSK_MODE_AUMID");
            String kioskModeUserTileDisplayText = (String) windowsSharedPCRow.get("KIOSK_MODE_USER_TILE_DISPLAY_TEXT");
            Integer maintenanceStartTime = (Integer) windowsSharedPCRow.get("MAINTENANCE_START_TIME");
            Integer maxPageSizeMB = (Integer) windowsSharedPCRow.get("MAX_PAGEFILE_SIZE_MB");
            Boolean restrictLocalStorage = (Boolean) windowsSharedPCRow.get("RESTRICT_LOCAL_STORAGE");
            Boolean setEDUPolicies = (Boolean) windowsSharedPCRow.get("SET_EDU_POLICIES");
            Boolean setPowerPolicies = (Boolean) windowsSharedPCRow.get("SET_POWER_POLICIES");
            Boolean signInOnResume = (Boolean) windowsSharedPCRow.get("SIGNIN_ON_RESUME");
            Integer sleepTimeOut = (Integer) windowsSharedPCRow.get("SLEEP_TIMEOUT");

            // Setting names are passed exactly as written here, and the setter kind (Int, Boolean
            // or Char) must match the column's Java type read above.
            sharedPCPayload.setSharePCCommandInt("AccountModel", accountModel);
            sharedPCPayload.setSharePCCommandInt("DeletionPolicy", deletionPolicy);
            sharedPCPayload.setSharePCCommandInt("DiskLevelCaching", diskLevelCaching);
            sharedPCPayload.setSharePCCommandInt("DiskLevelDeletion", diskLevelDeletion);
            sharedPCPayload.setSharePCCommandBoolean("EnableAccountManager", enableAccountManager);
            sharedPCPayload.setSharePCCommandInt("InactiveThreshold", inactiveThreshold);
            // Both kiosk settings are sent only when the AUMID is non-empty, so the tile text is
            // never sent alone. A null AUMID is treated as empty.
            if (kioskModeAUMID != null && !kioskModeAUMID.isEmpty()){
                sharedPCPayload.setSharePCCommandChar("KioskModeAUMID", kioskModeAUMID);
                sharedPCPayload.setSharePCCommandChar("KioskModeUserTileDisplayText", kioskModeUserTileDisplayText);
            }
            sharedPCPayload.setSharePCCommandInt("MaintenanceStartTime", maintenanceStartTime);
            sharedPCPayload.setSharePCCommandInt("MaxPageFileSizeMB", maxPageSizeMB);
            sharedPCPayload.setSharePCCommandBoolean("RestrictLocalStorage", restrictLocalStorage);
            sharedPCPayload.setSharePCCommandBoolean("SetEduPolicies", setEDUPolicies);
            sharedPCPayload.setSharePCCommandBoolean("SetPowerPolicies", setPowerPolicies);
            sharedPCPayload.setSharePCCommandBoolean("SignInOnResume", signInOnResume);
            sharedPCPayload.setSharePCCommandInt("SleepTimeout", sleepTimeOut);
            sharedPCPayload.setSharePCCommandBoolean("EnableSharedPCMode", enableSharedPCMode);
        }catch (Exception ex){
            // Because the exception is swallowed, a failure partway through the setters leaves the
            // earlier settings in the returned payload and drops the later ones.
            mdmdevicedatalogger.log(Level.INFO, "Exception in Creating install Paylaod for sharedPCPayload"+ex);
        }
        return sharedPCPayload;
    }

    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject){
        WindowsSharedPCPayload sharedPCPayload = new WindowsSharedPCPayload();
        try{
            sharedPCPayload.setSharePCCommandBoolean("EnableSharedPCMode", false);
        }catch (Exception exp){
            // Logged rather than thrown, so a payload object is returned even if the setter fails.
            mdmdevicedatalogger.log(Level.INFO, "Exception in Creating Remove Paylaod for sharedPCPayload"+exp);
        }
        return sharedPCPayload;
    }

}
