package com.me.mdm.uem;

import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MDM's answers to the feature parameter actions of the endpoint management side
 * (com.me.dc.integration.mdm.mdmactions.FeatureParamAction names the methods).
 */
public class MDMFeatureParamActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** "paramValue": whether MDM's feature parameter "paramName" is enabled. */
    public JSONObject isFeatureEnabled(JSONObject requestJSON) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            String paramName = requestJSON.getString("paramName");
            returnObj.put("paramValue", MDMFeatureParamsHandler.getInstance().isFeatureEnabled(paramName));
            isSuccessful = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the feature parameter " + requestJSON, e);
        }
        returnObj.put("isSuccessfull", isSuccessful);
        return returnObj;
    }
}
