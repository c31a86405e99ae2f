package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The managed apps an Apple device reports (the ManagedApplicationList response) and the app
 * details they are checked against.
 */
public class ManagedAppDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /** App size (MdAppDetails.BUNDLE_SIZE, bytes) above which installing over cellular is reported. */
    private static final long LARGE_APP_SIZE = 200L * 1024 * 1024;

    /** Device statuses of an app that is on its way to the device. */
    private static final List<String> INSTALLING_STATUSES = Arrays.asList("Installing", "NeedsRedemption", "Redeeming", "Queued",
            "Prompting", "PromptingForManagement", "PromptingForLogin", "PromptingForUpdate", "PromptingForUpdateLogin", "Updating");

    /**
     * One entry per app of the ManagedApplicationList dictionary (bundle identifier to the app's
     * status dictionary): IDENTIFIER, RESOURCE_ID, the device's Status, AppStatus (2 managed, 1 being
     * installed, 0 otherwise) and the app's other reported keys.
     */
    public ArrayList processIOSManagedAppDict(NSDictionary managedAppDict, Long resourceID) {
        ArrayList appDetailsList = new ArrayList();
        if (managedAppDict == null) {
            return appDetailsList;
        }
        for (Map.Entry<String, NSObject> entry : managedAppDict.entrySet()) {
            JSONObject appDetails = new JSONObject();
            appDetails.put("IDENTIFIER", entry.getKey());
            appDetails.put("RESOURCE_ID", resourceID);
            String status = null;
            if (entry.getValue() instanceof NSDictionary) {
                NSDictionary appDict = (NSDictionary) entry.getValue();
                for (Map.Entry<String, NSObject> key : appDict.entrySet()) {
                    appDetails.put(key.getKey(), key.getValue().toJavaObject());
                }
                NSObject statusObject = appDict.objectForKey("Status");
                status = statusObject == null ? null : statusObject.toString();
            }
            appDetails.put("AppStatus", getAppStatus(status));
            appDetailsList.add(appDetails);
        }
        LOGGER.log(Level.INFO, "Managed apps reported by device {0}: {1}", new Object[]{resourceID, appDetailsList.size()});
        return appDetailsList;
    }

    private static int getAppStatus(String deviceStatus) {
        if ("Managed".equals(deviceStatus)) {
            return 2;
        }
        return INSTALLING_STATUSES.contains(deviceStatus) ? 1 : 0;
    }

    /** Whether the app of this bundle identifier, among the app details of the data object, is above 200 MB. */
    public boolean isAppSizeAbove200Mb(String bundleIdentifier, DataObject dataObject) throws Exception {
        if (bundleIdentifier == null || dataObject == null || !dataObject.containsTable("MdAppDetails")) {
            return false;
        }
        Row appRow = dataObject.getRow("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "IDENTIFIER"), bundleIdentifier, QueryConstants.EQUAL));
        Object size = appRow == null ? null : appRow.get("BUNDLE_SIZE");
        return size != null && ((Number) size).longValue() > LARGE_APP_SIZE;
    }
}
