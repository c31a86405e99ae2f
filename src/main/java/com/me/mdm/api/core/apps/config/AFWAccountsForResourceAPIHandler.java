/*
 * Exposes two AFW account operations through AFWAccountRetryHandler. POST hands the whole request
 * JSON to the retry logic, and GET looks up the account status of a single device. Both wrap the
 * result under RESPONSE, next to status 200. Both map errors the same way: an APIHTTPException
 * passes through, while JSON and other exceptions become COM0004.
 */
package com.me.mdm.api.core.apps.config;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.AFWAccountRetryHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AFWAccountsForResourceAPIHandler extends ApiRequestHandler {

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try{
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            // The full request JSON is passed on, not individual fields.
            responseDetails.put("RESPONSE", new AFWAccountRetryHandler().handleRetryRequest(apiRequest.toJSONObject()));
            return responseDetails;
        }
        catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
        catch (APIHTTPException ex)
        {
            throw ex;
        }
        catch (Exception ex){
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try{
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            JSONObject requestJSON = apiRequest.toJSONObject();
            // The device ID is taken from the device_id resource of the request, and the customer
            // ID from the same JSON. Both feed the status lookup.
            responseDetails.put("RESPONSE", new AFWAccountRetryHandler().getAccountStatusForDevice(APIUtil.getResourceID(requestJSON, "device_id"), APIUtil.getCustomerID(requestJSON)));
            return responseDetails;
        }
        catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
        catch (APIHTTPException ex)
        {
            throw ex;
        }
        catch (Exception ex){
            throw new APIHTTPException("COM0004");
        }
    }
    
}
