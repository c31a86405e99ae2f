/*
 * Writes the new installation status into the given catalog row for an app, based on the
 * comparison held in the ManagedAppStatusModel. For most reported statuses it only copies the
 * device status. When the device reports the app as managed but uninstalled, it marks incompatible
 * apps as failed, keeps a recent Installing state, or clears the installed app id.
 */
package com.adventnet.sym.server.mdm.apps.ios.StatusHandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class YetToInstallAppStatusAndRemarksHandler implements AppStatusAndRemarksHandler {
    
        Logger logger = Logger.getLogger("MDMConfigLogger");
    
        @Override
        public void updateAppStatusAndRemarks(ManagedAppStatusModel appInfo, Row appRelRow, DataObject appCatalogDO) {
            // Only STATUS changes here; REMARKS and INSTALLED_APP_ID keep their stored values.
            if(!appInfo.installationStatusFromDevice.deviceStatus.equalsIgnoreCase("ManagedButUninstalled")){
    
                logger.log(Level.INFO,"Updating app catalog with new status: {0}", appInfo.installationStatusFromDevice.appStatus);
                appRelRow.set("STATUS", appInfo.installationStatusFromDevice.appStatus);
                
                return;
            }
            if(appInfo.installationStatusFromDB.isIOSVersionDistributed && appInfo.installationStatusFromDevice.deviceStatus.equalsIgnoreCase("ManagedButUninstalled") && appInfo.installationStatusFromDB.installedAppId == null)
            {
                
                logger.log(Level.INFO,"iOS App Type for {0} app was not supported by this resource - {1}", new Object[]{appInfo.installationStatusFromDB.deviceType, appInfo.resourceId});
                // The failure is written both to the row and to the model's collection fields, so
                // the caller can pass the same result on to the collection status.
                appRelRow.set("STATUS", 7);
                appRelRow.set("REMARKS", "mdm.agent.App_installation_failed_incompatible");
                appInfo.appCollectionStatus = 7;
                appInfo.appCollectionRemarks = "mdm.agent.App_installation_failed_incompatible";

            }
            else
            {
                    // An Installing status updated within the last 2 minutes is kept as Installing,
                    // giving the device time to report its actual status.
    
                    long currentTime = MDMUtil.getCurrentTimeInMillis();
                    // Example: DB status 1 updated 90,000 ms ago stays Installing, while 150,000
                    // ms ago falls to the else branch. UPDATED_AT is written back unchanged so
                    // that the two-minute window is not restarted.
                    if (currentTime - appInfo.installationStatusFromDB.lastUpdatedTime < 2 * 60 * 1000 && appInfo.installationStatusFromDB.appStatus.equals(1)) {
                        appRelRow.set("UPDATED_AT", appInfo.installationStatusFromDB.lastUpdatedTime);
                        appRelRow.set("REMARKS", "dc.db.mdm.apps.status.Installing");
                        appRelRow.set("STATUS", 1);
                        appInfo.appCollectionStatus = 3;
                        appInfo.appCollectionRemarks = "dc.db.mdm.apps.status.Installing";
                        logger.log(Level.INFO, "App - ManagedButUninstalled(Installing) Updating the app catalog with installationStatus = {0}", new Object[]{appInfo.installationStatusFromDevice.installedAppId, 2});
                    } else {
                        // Clearing the installed id records that the app is no longer on the
                        // device, and the reported status replaces the stored one.
                        appRelRow.set("INSTALLED_APP_ID", null);
                        appRelRow.set("STATUS", appInfo.installationStatusFromDevice.appStatus);
                        logger.log(Level.INFO, "Updating the app catalog with installedAppId = {0}, installationStatus = {1}", new Object[]{null, appInfo.installationStatusFromDevice.appStatus});
                    }
                }
            
        }
    
      
    }
