/*
 * Reconciles the install state a device reports with what the database holds for a published app,
 * writing INSTALLED_APP_ID, STATUS and REMARKS onto the app-to-collection row and, in several
 * branches, a collection status and remarks onto the shared model. The entry method picks one of
 * two comparisons. When both external version ids are present and nonzero, it compares those ids
 * numerically. Otherwise it compares app ids and version strings. Nothing is returned, so callers
 * read the results from the row and the model afterwards.
 */
package com.adventnet.sym.server.mdm.apps.ios.StatusHandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.apps.IOSAppVersionChecker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstalledAppStatusAndRemarksHandler implements AppStatusAndRemarksHandler {
    Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public void updateAppStatusAndRemarks(ManagedAppStatusModel managedAppStatusModel, Row appToCollectionRow, DataObject dataObject) {
        // Example: a device id of 5 and a published id of 3 take the external-id path. A device id
        // of 0 or null sends the call to the version-string path instead.
        if (!this.hasValidExternalAppVersionId(managedAppStatusModel.installationStatusFromDevice.externalAppVersionId, managedAppStatusModel.installationStatusFromDB.publishedExternalAppVersionId)) {
            checkAppVersionAndUpdateStatusAndRemarks(managedAppStatusModel, appToCollectionRow);
        } else {
            checkExternalAppIdAndUpdateStatusAndRemarks(managedAppStatusModel, appToCollectionRow);
        }
    }

    private void checkAppVersionAndUpdateStatusAndRemarks(ManagedAppStatusModel managedAppStatusModel, Row appToCollectionRow) {
        // Developer-mode apps whose device app id matches the published one get status 2 and a
        // remark. Only the model's remarks change here; its collection status is left as it was.
        if (managedAppStatusModel.installationStatusFromDB.isDeveloperModeNeeded && managedAppStatusModel.installationStatusFromDevice.installedAppId.equals(managedAppStatusModel.installationStatusFromDB.publishedAppId)) {
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", 2);
            appToCollectionRow.set("REMARKS", "dc.db.mdm.collection.Successfully_installed_and_developer_mode_required");
            managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.collection.Successfully_installed_and_developer_mode_required";
            logger.log(Level.INFO, "App Installed : This installedAppId = {0}, is adhoc/developer app need developer mode to open", managedAppStatusModel.installationStatusFromDevice.installedAppId);
        } else if (!managedAppStatusModel.installationStatusFromDevice.installedAppId.equals(managedAppStatusModel.installationStatusFromDB.publishedAppId) && !new IOSAppVersionChecker().isVersionNumberGreaterOrEqual(managedAppStatusModel.installationStatusFromDevice.appVersion, managedAppStatusModel.installationStatusFromDB.publishedAppVersion)) {
            // A database status of 1 gives the upgrade-failed remark and records the device app
            // id. Any other database status gives the UpgradeApp remark and leaves
            // INSTALLED_APP_ID untouched. Both cases set collection status 12 on the model.
            if (managedAppStatusModel.installationStatusFromDB.appStatus.equals(1)) {
                appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
                appToCollectionRow.set("STATUS", 0);
                appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.upgrade_failed_on_device");
                managedAppStatusModel.appCollectionStatus = 12;
                managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.apps.status.upgrade_failed_on_device";
            } else {
                appToCollectionRow.set("STATUS", 0);
                appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.UpgradeApp"); //No I18N
                managedAppStatusModel.appCollectionStatus = 12;
                managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.apps.status.UpgradeApp"; //No I18N
            }
        } else {
            // Covers matching app ids without developer mode, and differing ids whose device
            // version is not behind. The device's own status is copied and the model is not
            // changed.
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", managedAppStatusModel.installationStatusFromDevice.appStatus);
            appToCollectionRow.set("REMARKS", "dc.db.mdm.collection.Successfully_installed_the_app");
            logger.log(Level.INFO, "App Installed : Updating the app catalog with installedAppId = {0}, installationStatus = {1}", new Object[]{managedAppStatusModel.installationStatusFromDevice.installedAppId, managedAppStatusModel.installationStatusFromDevice.appStatus});
        }
    }

    /**
     * Branches are tried in order, so the first matching rule wins: equal ids, a higher device id,
     * no update available, database status 1 with no stored installed app id, kiosk mode, database
     * status 1, then the UpgradeApp fallback. Only the first two copy the device status and leave
     * the model alone.
     */
    private void checkExternalAppIdAndUpdateStatusAndRemarks(ManagedAppStatusModel managedAppStatusModel, Row appToCollectionRow) {
        // Uses equals because both values are boxed Long objects; == would compare references
        // rather than values.
        if (managedAppStatusModel.installationStatusFromDevice.externalAppVersionId.equals(managedAppStatusModel.installationStatusFromDB.publishedExternalAppVersionId)) {
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", managedAppStatusModel.installationStatusFromDevice.appStatus);
            logger.log(Level.INFO, "App Installed : Updating the app catalog with installedAppId = {0}, installationStatus = {1}", new Object[]{managedAppStatusModel.installationStatusFromDevice.installedAppId, managedAppStatusModel.installationStatusFromDevice.appStatus});
        } else if (managedAppStatusModel.installationStatusFromDevice.externalAppVersionId > managedAppStatusModel.installationStatusFromDB.publishedExternalAppVersionId) {
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", managedAppStatusModel.installationStatusFromDevice.appStatus);
            logger.log(Level.INFO, "Higher App version Installed on the device : Updating the app catalog with installedAppId = {0}, installationStatus = {1}", new Object[]{managedAppStatusModel.installationStatusFromDevice.installedAppId, managedAppStatusModel.installationStatusFromDevice.appStatus});
        } else if (managedAppStatusModel.installationStatusFromDB.isHasUpdateAvailableValid && !managedAppStatusModel.installationStatusFromDB.hasUpdateAvailable && !managedAppStatusModel.installationStatusFromDB.appStatus.equals(0)) {
            String additionalInfo = "dc.db.mdm.apps.status.NotUpgradable@@@<l>" + managedAppStatusModel.installationStatusFromDB.appStoreURL;
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", 2);
            appToCollectionRow.set("REMARKS", additionalInfo);
            managedAppStatusModel.appCollectionStatus = 6;
            managedAppStatusModel.appCollectionRemarks = additionalInfo;
        } else if (managedAppStatusModel.installationStatusFromDB.appStatus.equals(1) && managedAppStatusModel.installationStatusFromDB.installedAppId == null) {
            String additionalInfo = "dc.db.mdm.apps.status.NotUpgradable@@@<l>" + managedAppStatusModel.installationStatusFromDB.appStoreURL;
            appToCollectionRow.set("INSTALLED_APP_ID", managedAppStatusModel.installationStatusFromDevice.installedAppId);
            appToCollectionRow.set("STATUS", 2);
            appToCollectionRow.set("REMARKS", additionalInfo);
            managedAppStatusModel.appCollectionStatus = 6;
            managedAppStatusModel.appCollectionRemarks = additionalInfo;
        } else if (managedAppStatusModel.installationStatusFromDB.isSingleAppKioskEnabled) {
            appToCollectionRow.set("STATUS", 0);
            appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.upgrade_in_progress_due_to_kiosk");
            managedAppStatusModel.appCollectionStatus = 12;
            managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.apps.status.upgrade_in_progress_due_to_kiosk";
        } else if (managedAppStatusModel.installationStatusFromDB.appStatus.equals(1)) {
            appToCollectionRow.set("STATUS", 0);
            appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.upgrade_failed_on_device");
            managedAppStatusModel.appCollectionStatus = 12;
            managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.apps.status.upgrade_failed_on_device";
        } else{
            appToCollectionRow.set("STATUS", 0);
            appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.UpgradeApp"); //No I18N
            managedAppStatusModel.appCollectionRemarks = "dc.db.mdm.apps.status.UpgradeApp"; //No I18N
            managedAppStatusModel.appCollectionStatus = 12;
        }
    }

    /**
     * Both ids must be non-null and nonzero. Example: (7, 7) returns true, while (7, 0) or (null,
     * 7) returns false and routes the call to the version-string check.
     */
    private Boolean hasValidExternalAppVersionId(Long installedExternalAppVersionId, Long defaultExternalAppVersionId) {
        if (installedExternalAppVersionId != null && defaultExternalAppVersionId != null) {
            if (!installedExternalAppVersionId.equals(0L) && !defaultExternalAppVersionId.equals(0L)) {
                return true;
            }

        }
        return false;
    }
}
