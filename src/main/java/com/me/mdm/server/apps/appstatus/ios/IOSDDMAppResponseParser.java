package com.me.mdm.server.apps.appstatus.ios;

import com.me.mdm.server.apps.appstatus.AppStatusDetailsModel;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the apps of a declarative management status report (the mdm.app status item: per app its
 * identifier, name, version, short-version, external-version-id and state; an app marked _removed
 * left the list and is not taken) into the model the app status handler reads. The state is
 * turned into the status name of the device management protocol's managed application list
 * ("managed-but-uninstalled" gives "ManagedButUninstalled"), which the status handlers compare
 * against.
 */
public class IOSDDMAppResponseParser {

    private static final Logger LOGGER = Logger.getLogger("MDMDeclarativeMgmtLogger");

    /** params: RESOURCE_ID, CUSTOMER_ID and message (the report's status items). */
    public AppStatusDetailsModel parseDeviceData(JSONObject params) {
        AppStatusDetailsModel model = new AppStatusDetailsModel();
        model.setResourceId(params.optLong("RESOURCE_ID"));
        model.setCustomerId(params.has("CUSTOMER_ID") ? params.optLong("CUSTOMER_ID") : null);
        JSONObject message = params.optJSONObject("message");
        JSONObject mdm = message == null ? null : message.optJSONObject("mdm");
        JSONArray apps = mdm == null ? null : mdm.optJSONArray("app");
        if (apps == null) {
            return model;
        }
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null || app.optString("identifier", "").isEmpty() || app.optBoolean("_removed")) {
                continue;
            }
            HashMap<String, Object> details = new HashMap<String, Object>();
            details.put("IDENTIFIER", app.getString("identifier"));
            details.put("APP_NAME", app.optString("name", null));
            details.put("APP_VERSION", app.optString("version", null));
            details.put("APP_NAME_SHORT_VERSION", app.optString("short-version", ""));
            if (app.has("external-version-id")) {
                details.put("EXTERNAL_APP_VERSION_ID", app.optLong("external-version-id"));
            }
            details.put("Status", getStatusName(app.optString("state", null)));
            model.addAppDetails(details);
        }
        LOGGER.log(Level.INFO, "DDM app report of resource {0}: {1} apps", new Object[]{model.getResourceId(), model.getIdentifiers().size()});
        return model;
    }

    private static String getStatusName(String state) {
        if (state == null || state.isEmpty()) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (String part : state.split("-")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.toString();
    }
}
