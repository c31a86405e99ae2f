/*
 * Answers GET on the app promotion endpoint by passing the request JSON to StoreFacade and
 * wrapping the promotion status it returns under RESPONSE, next to status 200.
 */
package com.me.mdm.api.core.apps.addition;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.businessstore.StoreFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class AppPromotionRequestAPIHandler extends ApiRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        JSONObject responseJSON = new JSONObject();
        try {
            responseJSON.put("status", 200);
            StoreFacade storeFacade = new StoreFacade();
            responseJSON.put("RESPONSE", storeFacade.getStorePromoStatus(apiRequest.toJSONObject()));
            return responseJSON;
        } catch (Exception ex) {
            // An APIHTTPException is rethrown before anything is logged, so its own error code
            // reaches the client. Any other exception is logged at SEVERE and replaced with
            // COM0004.
            if (ex instanceof APIHTTPException) {
                throw (APIHTTPException) ex;
            }
            logger.log(Level.SEVERE, "Exception in GET /apps/promotion", ex);
            throw new APIHTTPException("COM0004");
		}
	}
	
}
