/*
 * Extends the inherited conversion of a certificate policy DataObject into API JSON by attaching
 * the apps tied to the policy. The inherited conversion builds the array first. The APP_GROUP_ID
 * values from the MdAppGroupDetails rows are then gathered, and getApplicationInfo resolves them
 * for the owning customer. Each app's fields are re-keyed to lower case and stored under
 * certificate_to_apps_list on the first config object.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidCertificatePolicyConfigHandler extends DefaultConfigHandler {

    @Override
    protected JSONArray DOToAPIJSON(DataObject DO, String key, String uniqueKey) throws APIHTTPException {
        JSONArray json = null;
        try {
            // An empty DataObject skips all work, so the method returns null rather than an empty
            // array.
            if (!DO.isEmpty()) {
                json = super.DOToAPIJSON(DO, key, uniqueKey);
                Iterator row = DO.getRows("MdAppGroupDetails");
                List<Long> appGroupIDList = new ArrayList<>();

                // IDs are collected in row order, and duplicate rows pass through as they are; the
                // whole list goes to one getApplicationInfo call.
                while (row.hasNext()) {
                    Row gr = (Row) row.next();
                    appGroupIDList.add((Long) gr.get("APP_GROUP_ID"));
                }

                // Only the first element of the inherited array is extended. An empty array makes
                // this call throw, which surfaces as COM0004.
                JSONObject configObject = json.getJSONObject(0);
                Row colnToCustomerRel = DO.getRow("CollnToCustomerRel");
                Long customerID = colnToCustomerRel.getLong("CUSTOMER_ID");
                // A null or zero CUSTOMER_ID falls back to the customer ID that CustomerInfoUtil
                // reports, so the app lookup always runs with a concrete customer.
                customerID = customerID == null || customerID == 0L ? CustomerInfoUtil.getInstance().getCustomerId() : customerID;
                JSONObject appDetailsJsonObj = getApplicationInfo(customerID, appGroupIDList);

                JSONArray appDetailsJsonArry = new JSONArray();
                Iterator apps = appDetailsJsonObj.keys();
                while (apps.hasNext()) {
                    String appId = (String) apps.next();
                    JSONObject appDetailsJsonFromTbl = appDetailsJsonObj.getJSONObject(appId);
                    JSONObject appDetailsLowerCase = new JSONObject();
                    Iterator appDetailItr = appDetailsJsonFromTbl.keys();
                    while (appDetailItr.hasNext()) {
                        String appDetails = (String) appDetailItr.next();
                        // APP_GROUP_ID is renamed rather than lower-cased, so {APP_GROUP_ID: 5,
                        // ABC_DEF: x} becomes {app_id: 5, abc_def: x}.
                        if (appDetails.equals("APP_GROUP_ID")) {
                            appDetailsLowerCase.put("app_id", appDetailsJsonFromTbl.get(appDetails));
                        } else {
                            appDetailsLowerCase.put(appDetails.toLowerCase(), appDetailsJsonFromTbl.get(appDetails));
                        }
                    }

                    appDetailsJsonArry.put(appDetailsLowerCase);
                }
                // The key is set even when no app details come back, in which case it holds an
                // empty array.
                configObject.put("certificate_to_apps_list", appDetailsJsonArry);

            }
        } catch (Exception ex) {
            // Any failure on this path is logged and rethrown as the generic COM0004 API error,
            // and the partly built JSON is discarded. This includes an absent CollnToCustomerRel
            // row, whose getLong call would throw.
            Logger.getLogger("MDMConfigLogger").log(Level.WARNING, "[AndroidCertificatePolicyConfigHandler] Exception occurred while getting Certificate Policy config", ex);
            throw new APIHTTPException("COM0004");
        }
        return json;
    }
}
