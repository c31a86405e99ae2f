/*
 * Handles automatic deployment of an agent app. Its lookup methods here all return null.
 * addPackageInRepository reads the IS_UPDATE flag from the app JSON and then calls AppFacade to
 * update the app if the flag is true, or to add it otherwise.
 */
package com.me.mdm.apps.handler;

import com.me.mdm.server.apps.AppFacade;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppAutoDeploymentHandler {

    public Logger logger = Logger.getLogger("MDMConfigLogger");
    
    public JSONObject getAgentAppData(Long customerID) {
        return null;
    }

    public String replaceDynamicVariables(String strMsg, Long customerID, String strUDID) {
        return null;
    }

    public List filterDevices(List resList) {
        return null;
    }

    public List filterResBasedOnLocSetting(List resList) throws Exception {
        return null;
    }

    public Integer getSupportedDevices() {
        return null;
    }

    public Integer getPlatformType() {
        return null;
    }

    public String getBundleIdentifier() {
        return null;
    }
    /**
     * JSON key that addPackageInRepository reads to choose between updating and adding an app.
     */
    public static final String IS_UPDATE = "IS_UPDATE";

    public void addPackageInRepository(JSONObject appJSON) throws Exception {
        try {

            // An absent flag falls back to false, so the app is added rather than updated.
            Boolean bolUpdateFlag = appJSON.optBoolean(IS_UPDATE, false);

            JSONObject response = (bolUpdateFlag)
                    ? new AppFacade().updateApp(appJSON)
                    : new AppFacade().addApp(appJSON);
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged, so the caller still receives
            // the original failure.
            logger.log(Level.SEVERE, "Exception in getting macOS UEM agent details",e);
            throw e;
        }
    }
}
