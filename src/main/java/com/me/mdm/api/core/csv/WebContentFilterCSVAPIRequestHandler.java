/*
 * Handles web content filter URL imports by combining profile payload settings with the generic
 * CSV flow. POST stores msg_body in the shared body field, checks that a CSV file is present when
 * needed, and validates the profile payload to get its collection id. When is_url_change is false,
 * it then saves the filter settings straight to the profile; otherwise it stages them in inputJSON
 * for the superclass's CSV processing. super.doPost runs in both cases. Any failure during POST
 * goes to handleCSVAPIsException, and GET only adds the error-report path.
 */
package com.me.mdm.api.core.csv;

import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.profiles.ProfileFacade;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebContentFilterCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonWCFCSVAPIOperations();
        errorReport = "/webContentFilterUrlImportErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            performCommonWCFCSVAPIOperations();
            JSONObject requestJSON = apiRequest.toJSONObject();
            // The body is kept in the inherited field because processWebContentFilterOperation
            // reads it from there and not from a parameter.
            body = requestJSON.getJSONObject("msg_body");
            // csv_file may be missing only when is_url_change is present and false. For example,
            // {is_url_change:false} passes, while {} and {is_url_change:true} both throw COM0005
            // naming csv_file.
            if (!body.has(MDMCSVConstants.CSV_FILE) && (!body.has(MDMCSVConstants.IS_URL_CHANGE) || body.getBoolean(MDMCSVConstants.IS_URL_CHANGE))) {
                throw new APIHTTPException("COM0005",new Object[] {MDMCSVConstants.CSV_FILE});
            }
            processWebContentFilterOperation(requestJSON);
            return super.doPost(apiRequest);
        } catch (Exception e) {
            // Exceptions of every kind, including the COM0005 above, are routed here with the
            // operation name "POST".
            handleCSVAPIsException(e, "POST", className);
        }
        // Reached only if handleCSVAPIsException returns without throwing.
        return null;
    }

    /**
     * Requires profile_id, payload_name and url_filter_type in the body; a missing one makes
     * getLong, getString or getBoolean throw. customerID is written to the inherited field.
     */
    private void processWebContentFilterOperation(JSONObject requestJSON) throws Exception {
        customerID = APIUtil.getCustomerID(requestJSON);
        Long userID = APIUtil.getUserID(requestJSON);
        ProfileFacade profileFacade = new ProfileFacade();
        long profileID = body.getLong("profile_id");
        // When config_data_item_id is absent it defaults to -1, and that value goes to validation
        // and into the stored settings.
        long configDataItemID = body.optLong("config_data_item_id", -1L);
        String payloadName = body.getString("payload_name");
        // The collection id returned here is used by both branches below.
        Long collectionID = profileFacade.validateProfilePayloadForModification(profileID, configDataItemID, customerID, payloadName);
        // This is the no-URL-change path. The settings are saved at once through
        // addOrModifyConfigDataItem with an empty url_details array, so the existing settings are
        // replaced without any CSV rows.
        if (body.has(MDMCSVConstants.IS_URL_CHANGE) && !body.getBoolean(MDMCSVConstants.IS_URL_CHANGE)) {
            JSONObject dataObj = new JSONObject();
            dataObj.put("collection_id", collectionID);
            dataObj.put("profile_id", profileID);
            dataObj.put("filter_type", 1);
            dataObj.put("payload_name", payloadName);
            dataObj.put("CONFIG_DATA_ITEM_ID", configDataItemID);
            dataObj.put("malicious_content_filter", body.optBoolean("malicious_content_filter"));
            dataObj.put("url_filter_type", body.getBoolean("url_filter_type"));
            dataObj.put("create_bookmarks", body.optBoolean("create_bookmarks", false));
            dataObj.put("enable_auto_filter", body.optBoolean("enable_auto_filter", false));
            dataObj.put(MDMCSVConstants.IS_URL_CHANGE, body.optBoolean(MDMCSVConstants.IS_URL_CHANGE, false));
            dataObj.put("url_details", new JSONArray());
            // upload_type is set only on this path. The else branch does not add it to inputJSON.
            dataObj.put("upload_type", 2);
            if (body.has("permitted_urls")) {
                dataObj.put("permitted_urls",body.getJSONArray("permitted_urls"));
            }
            // This reads the collection's PROFILE_COLLECTION_STATUS from the CollectionStatus
            // table and casts it to int.
            dataObj.put("PROFILE_COLLECTION_STATUS",(int)DBUtil.getValueFromDB("CollectionStatus","COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS"));
            dataObj.put("PLATFORM_TYPE", new ProfileUtil().getPlatformType(profileID));
            profileFacade.addOrModifyConfigDataItem(dataObj, collectionID, customerID,userID);
        } else {
            // On the URL-change path nothing is saved here. The same settings, keyed in lower
            // case, are staged in inputJSON for super.doPost.
            inputJSON.put("collection_id", collectionID);
            inputJSON.put("profile_id", profileID);
            inputJSON.put("payload_name", payloadName);
            inputJSON.put("config_data_item_id", configDataItemID);
            inputJSON.put("malicious_content_filter", body.optBoolean("malicious_content_filter"));
            inputJSON.put("filter_type", 1);
            inputJSON.put("url_filter_type", body.getBoolean("url_filter_type"));
            inputJSON.put("create_bookmarks", body.optBoolean("create_bookmarks", false));
            inputJSON.put("enable_auto_filter", body.optBoolean("enable_auto_filter", false));
            if (body.has("permitted_urls")) {
                inputJSON.put("permitted_urls",body.getJSONArray("permitted_urls"));
            }
        }
    }

    private void performCommonWCFCSVAPIOperations() throws APIHTTPException {
        className = WebContentFilterCSVAPIRequestHandler.class.getSimpleName();
        operation = "WebContentFilter";
    }
}
