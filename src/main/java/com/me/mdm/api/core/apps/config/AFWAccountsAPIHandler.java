/*
 * Answers GET with AFW account details that AFWAccountStatusHandler builds from the request JSON
 * and the customer ID APIUtil extracts from it. The result goes under RESPONSE, next to status
 * 200. API errors pass through unchanged, and all other failures become COM0004.
 */
package com.me.mdm.api.core.apps.config;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.AFWAccountStatusHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AFWAccountsAPIHandler extends ApiRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try{
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            JSONObject requestJSON = apiRequest.toJSONObject();
            responseDetails.put("RESPONSE", new AFWAccountStatusHandler().getAFWAccountDetails(requestJSON, APIUtil.getCustomerID(requestJSON)));
            return responseDetails;
        }
        catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
        catch (APIHTTPException ex)
        {
            // This catch has to come before the generic Exception catch. Otherwise an
            // APIHTTPException would lose its own code and be reported as COM0004.
            throw ex;
        }
        catch (Exception ex){
            throw new APIHTTPException("COM0004");
        }
    }
    
}
