/*
 * Handles POST on the internal AFW account retry path. It calls the same retry method as
 * AFWAccountsForResourceAPIHandler, but passes true as an extra second argument, and returns the
 * result under RESPONSE, next to status 200.
 */
package com.me.mdm.api.core.apps.config;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.AFWAccountRetryHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AFWAccountsForResourceInternalAPIHandler extends ApiRequestHandler {

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try{
            JSONObject responseDetails = new JSONObject();
            responseDetails.put("status", 200);
            responseDetails.put("RESPONSE", new AFWAccountRetryHandler().handleRetryRequest(apiRequest.toJSONObject(),true));
            return responseDetails;
        }
        catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
        catch (APIHTTPException ex)
        {
            // API errors keep their code, while JSON and all other failures map to COM0004.
            throw ex;
        }
        catch (Exception ex){
            throw new APIHTTPException("COM0004");
        }
    }
    
}
