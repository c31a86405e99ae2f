/*
 * Answers, in a JSON object holding one boolean isAbmConfigured, whether the given CUSTOMER_ID has
 * any DEP token IDs. Any lookup exception is logged and answered with false.
 */
package com.me.mdm.uem;

import com.me.mdm.server.adep.DEPEnrollmentUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchOsActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    public JSONObject isAbmConfigured(JSONObject jsonObject) {
        // This read sits outside the try block, so a missing or non-numeric CUSTOMER_ID throws to
        // the caller.
        long customerID = jsonObject.getLong("CUSTOMER_ID");
        JSONObject response = new JSONObject();
        try {
            ArrayList<Long> abmTokenIDs = DEPEnrollmentUtil.getAllDepTokenIds(customerID);
            response.put("isAbmConfigured", !abmTokenIDs.isEmpty());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e,() -> "Exception while checking whether ABM is configured for customer: " + customerID);
            response.put("isAbmConfigured", false);
        }
        return response;
    }
}
