/*
 * Holds a fixed set of software-deployment feature notifications, built once when the class loads,
 * and turns them into per-user maps for the API. getFeatureNotificationsToShow wraps the list
 * under the key "sdFeatureNotifications", and closeFeatureNotification passes the user's ID and a
 * notification value to SDFeatureNotificationUtil.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.model.SDFeature;
import com.me.dc.softwaredeployment.api.v1.util.SDFeatureNotificationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDFeatureNotificationService {

    /**
     * Static and shared by all instances; a new notification is added by adding another SDFeature
     * in the static block below.
     */
    private static List<SDFeature> features = new ArrayList<>();

    static {
        //For New SSP Settings Feature Notification

        features.add(new SDFeature(
                "sspSettings",
                "sspSettingsCustomization",
                "dc.sd.new.feature.ssp_customization.name",
                "dc.sd.new.feature.ssp_customization.message",
                "sd-app.ssp-settings.settings",
                new String[]{"SWDeploy_Admin"}
        ));
    }
    public Map<String, List<Map>> getFeatureNotificationsToShow(DCUser dcUser) throws DCAPIException {
        Map<String, List<Map>> returnMap = new HashMap<>();
        returnMap.put("sdFeatureNotifications",getSDFeatureNotificationsToShowForUser(dcUser));
        return returnMap;
    }

    /**
     * Only the entry's value is used and its key is ignored; the status is true whenever the util
     * call returns, and an exception from it propagates instead of giving false.
     */
    public Map<String, Boolean> closeFeatureNotification(DCUser dcUser, Map.Entry<String, String> settingsEntry) throws DCAPIException {
        Map<String, Boolean> returnMap = new HashMap<>();
        boolean closeStatus = false;
        SDFeatureNotificationUtil.closeFeatureNotification(dcUser.getUserID(),settingsEntry.getValue());
        closeStatus = true;
        returnMap.put("closeNotificationStatus",closeStatus);
        return returnMap;
    }

    /**
     * In demo mode this returns null instead of an empty list, so the wrapping map then holds null
     * under "sdFeatureNotifications".
     */
    public static List<Map> getSDFeatureNotificationsToShowForUser(DCUser dcUser) throws DCAPIException {
        List<Map> sdFeatureNotifications = null;
        if(!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()){
            sdFeatureNotifications = new ArrayList<>();
            for(SDFeature feature: features){
                sdFeatureNotifications.add(feature.getSDFeatureAsMap(dcUser));
            }
        }
        return sdFeatureNotifications;
    }
}
