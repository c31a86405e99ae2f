/*
 * Specializes AppConfigDataPolicyHandler for Chrome app configurations. A textarea value that
 * parses as a JSON array goes through the inherited array wrapper, and any other value is copied
 * as given. Adding a config command ignores the message body. Instead it queues an application
 * configuration command for the resources tied to the config item, then sends those resources a
 * notification.
 */
package com.me.mdm.server.apps.config.utils;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.mdm.server.apps.config.AppConfigDataPolicyHandler;
import com.me.mdm.server.apps.config.model.AppConfigBean;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChromeAppConfigDataHandler extends AppConfigDataPolicyHandler {

    /**
     * Only textarea-typed values are treated as possibly holding a JSON array string.
     */
    private final static List chromeAppConfigType = Arrays.asList(new String[]{"textarea"});

    @Override
    public JSONObject wrapUserJSONToServerJSON(AppConfigBean bean) {
        JSONObject newJSON = new JSONObject();
        newJSON.put("key", bean.getKey());
        newJSON.put("type", bean.getType());
        newJSON.put("is_admin_configured", bean.getAdminConfigured());
        String configType = bean.getType();
        if (chromeAppConfigType.contains(configType)) {
            try {
                // String.valueOf turns a null value into the text "null", which is not an array,
                // so it falls back to the raw value.
                JSONArray jsonObj = new JSONArray(String.valueOf(bean.getValue()));
                newJSON.put("value", wrapUserJSONToServerJSON(jsonObj));
            } catch (Exception e) {
                newJSON.put("value", bean.getValue());
            }
        } else {
            newJSON.put("value", bean.getValue());
        }
        return newJSON;
    }

    @Override
    public void addAppConfigCommand(Long configDataItemId, JSONObject msgBody) {
        invokeAppConfigCommand(configDataItemId);
    }

    private void invokeAppConfigCommand(Long configDataItemId) {
        try {
            ArrayList resourceList = this.getAssociatedResourceList(configDataItemId, Boolean.FALSE);
            // The command is queued before the notification, so it is already stored when the
            // resources are notified.
            DeviceCommandRepository.getInstance().addApplicationConfigurationCommand(resourceList);
            NotificationHandler.getInstance().SendNotification(resourceList, 4);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exeption in app config command distribution", ex);
        }
    }

}
