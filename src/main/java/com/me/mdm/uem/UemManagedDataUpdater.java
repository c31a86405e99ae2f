/*
 * Pulls the ManagedApplicationList dictionary out of a plist string for one device and turns it
 * into app detail entries with ManagedAppDataHandler. It then passes those entries, with the
 * resource and customer ids, to the modern-management inventory listener and logs how long the
 * whole step took. The private constructor and static members mean the class is used only through
 * its static method.
 */
package com.me.mdm.uem;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.adventnet.sym.server.mdm.apps.ManagedAppDataHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSDictionary;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.uem.actionconstants.InventoryAction;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UemManagedDataUpdater {
    private UemManagedDataUpdater(){

    }
    public static final Logger logger = Logger.getLogger("MDMLogger");

    /**
     * Any exception along the way is logged as a warning and not rethrown, so the caller gets no
     * failure signal and no timing is logged.
     */
    public static void sendManagedAppListToDc(String strData, Long resourceID, Long customerID) {
        try {
            Long startTime = MDMUtil.getCurrentTimeInMillis();
            JSONObject params = new JSONObject();
            params.put("RESOURCE_ID", resourceID);
            params.put("CUSTOMER_ID", customerID);
            // The cast assumes the value under that key is a dictionary; any other type throws
            // ClassCastException, which lands in the catch below.
            NSDictionary nsDict = (NSDictionary) PlistWrapper.getDictForKey("ManagedApplicationList", strData);
            ManagedAppDataHandler managedAppsHandler = new ManagedAppDataHandler();
            ArrayList appDetailsList = managedAppsHandler.processIOSManagedAppDict(nsDict, resourceID);
            params.put("ManagedApplicationList",appDetailsList);
            MDMApiFactoryProvider.getMDMModernMgmtAPI().inventoryListener(InventoryAction.UPDATE_MANAGED_APP_LIST_FROM_MDM, params);
            // The elapsed milliseconds cover the plist parsing, the app processing and the
            // listener call.
            Long timeTaken = (MDMUtil.getCurrentTimeInMillis() - startTime);
            logger.log(Level.INFO, "ManagedApplicationList => Time Taken to Complete RPC Call - {0}", timeTaken);
        } catch (Exception ex) {
            logger.log(Level.WARNING, " => (PUT) Exception occurred : {0} while getting managed app list for resourceId -> {1} and customerId -> {2}", new Object[]{ex, resourceID, customerID});
        }
    }
}
