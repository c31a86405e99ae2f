/*
 * Sets an install-time remark on the app-to-collection row when the device reports app status 1,
 * has a nonzero cellular technology value, and ManagedAppDataHandler reports the app as over 200
 * MB; otherwise the row is left unchanged.
 */
package com.adventnet.sym.server.mdm.apps.ios.StatusHandler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.ManagedAppDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallingAppStatusAndRemarksHandler implements AppStatusAndRemarksHandler {
    Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public void updateAppStatusAndRemarks(ManagedAppStatusModel managedAppStatusModel, Row appToCollectionRow, DataObject dataObject) {
        try {
            ManagedAppDataHandler managedAppDataHandler = new ManagedAppDataHandler();
            // Only status 1 is handled; a null status throws here and ends in the catch below.
            if (managedAppStatusModel.installationStatusFromDevice.appStatus.equals(1)) {
                Object ratValue = dataObject.getValue("MdDeviceInfo", "CELLULAR_TECHNOLOGY", (Criteria) null);
                // A missing CELLULAR_TECHNOLOGY value counts as 0, so such devices never get the
                // remark.
                int rat = ratValue == null ? 0 : (Integer) ratValue;
                if (rat != 0 && managedAppDataHandler.isAppSizeAbove200Mb(managedAppStatusModel.bundleIdentifier, dataObject)) {
                    logger.log(Level.INFO, "Updating app catalog with new status: {0}", managedAppStatusModel.bundleIdentifier);
                    appToCollectionRow.set("REMARKS", "dc.db.mdm.apps.status.Installing.AppSizeHigher"); //No I18N
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the row keeps whatever REMARKS it already had.
            logger.log(Level.SEVERE, "Exception while processing updateAppStatusAndRemarks() in InstallingAppStatusAndRemarksHandler ", e);
        }
    }
}
