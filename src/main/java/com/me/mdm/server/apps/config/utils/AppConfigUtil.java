/*
 * Turns an app-configuration request model into a JSON request context with a msg_header and, when
 * configurations are supplied, a msg_body. The one static method branches on the model's runtime
 * type: an app-level model is keyed by app and label, and a profile-level model by profile,
 * payload, payload item and the profile's latest collection. In both branches the raw
 * configurations are parsed by AppConfigDataPolicyHandler against a platform type, which comes
 * from the package row for apps or from the profile for profiles. Any other input still yields a
 * header, with empty resource_identifier and filters and no request_url.
 */
package com.me.mdm.server.apps.config.utils;

import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.apps.config.AppConfigDataPolicyHandler;
import com.me.mdm.server.apps.config.model.AppConfigModel;
import com.me.mdm.server.apps.config.model.ProfileAppConfigModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigUtil {

    /**
     * Takes Object so both model kinds share one entry point; org.json drops a key when put is
     * given null, so a null model field leaves its key out of the result.
     */
    public static JSONObject constructAppConfigRequestContext(Object appConfigRequestContext) throws Exception {
        JSONObject resourcePayload = new JSONObject();
        JSONObject filtersPayload = new JSONObject();
        JSONObject appConfig = new JSONObject();
        JSONObject resultJSON = new JSONObject();
        JSONObject headerJSON = new JSONObject();
        if (appConfigRequestContext instanceof AppConfigModel) {
            AppConfigModel appConfigModel = (AppConfigModel) appConfigRequestContext;
            resourcePayload.put("app_id", appConfigModel.getAppId());
            resourcePayload.put("label_id", appConfigModel.getLabelId());
            filtersPayload.put("customer_id", appConfigModel.getCustomerId());
            filtersPayload.put("user_id", appConfigModel.getUserId());
            filtersPayload.put("login_id", appConfigModel.getLogInId());
            filtersPayload.put("user_name", appConfigModel.getUserName());
            headerJSON.put("request_url", appConfigModel.getRequestUri());
            // Without configurations the result has no msg_body at all, only msg_header.
            if (appConfigModel.getAppConfigurations() != null) {
                // Reads PLATFORM_TYPE from the MdPackage row whose PACKAGE_ID is the app id; the
                // cast assumes that column holds an Integer.
                Integer platform = (Integer) DBUtil.getValueFromDB("MdPackage", "PACKAGE_ID", appConfigModel.getAppId(), "PLATFORM_TYPE");
                AppConfigDataPolicyHandler appConigDataHandler = new AppConfigDataPolicyHandler();
                JSONArray appConigArray = appConigDataHandler.parseUserJSONData(appConfigModel.getAppConfigurations(), platform);
                appConfig.put("app_configuration", appConigArray);
                resultJSON.put("msg_body", appConfig);
            }
        } else if (appConfigRequestContext instanceof ProfileAppConfigModel) {
            ProfileAppConfigModel profileAppConfigModel = (ProfileAppConfigModel) appConfigRequestContext;
            resourcePayload.put("payload_id", profileAppConfigModel.getPayloadId());
            resourcePayload.put("profile_id", profileAppConfigModel.getProfileId());
            resourcePayload.put("payloaditem_id", profileAppConfigModel.getPayloadItemId());
            // collection_id is looked up as the profile's most recent collection rather than taken
            // from the model.
            resourcePayload.put("collection_id", ProfileHandler.getRecentProfileCollectionID(profileAppConfigModel.getProfileId()));
            filtersPayload.put("customer_id", profileAppConfigModel.getCustomerId());
            filtersPayload.put("user_id", profileAppConfigModel.getUserId());
            filtersPayload.put("login_id", profileAppConfigModel.getLogInId());
            filtersPayload.put("user_name", profileAppConfigModel.getUserName());
            filtersPayload.put("include", profileAppConfigModel.getIncludeParams());
            headerJSON.put("request_url", profileAppConfigModel.getRequestUri());
            if (profileAppConfigModel.getAppConfigurations() != null) {
                AppConfigDataPolicyHandler appConigDataHandler = new AppConfigDataPolicyHandler();
                JSONArray appConigArray = appConigDataHandler.parseUserJSONData(profileAppConfigModel.getAppConfigurations(), ProfileUtil.getInstance().getPlatformType(profileAppConfigModel.getProfileId()));
                appConfig.put("app_configuration", appConigArray);
                resultJSON.put("msg_body", appConfig);
                // Added after appConfig was placed in resultJSON, yet it still appears in msg_body
                // because resultJSON holds the same appConfig object.
                appConfig.put("app_group_id", profileAppConfigModel.getAppGroupId());
            }
        }
        // The header parts are attached last, so every key set in either branch ends up in
        // msg_header.
        headerJSON.put("resource_identifier", resourcePayload);
        headerJSON.put("filters", filtersPayload);
        resultJSON.put("msg_header", headerJSON);
        return resultJSON;
    }

}
