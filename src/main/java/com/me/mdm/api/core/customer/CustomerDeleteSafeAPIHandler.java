/*
 * Answers a GET with whether the customer in the request has dedicated technicians, as RESPONSE
 * with status 200. Every failure is logged and reported as COM0004.
 */
package com.me.mdm.api.core.customer;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.CustomerFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class CustomerDeleteSafeAPIHandler extends ApiRequestHandler {
    CustomerFacade customer =new CustomerFacade();

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject js = new JSONObject();
            js.put("status",200);
            js.put("RESPONSE",customer.hasDedicatedTechniciansForCustomer(apiRequest.toJSONObject()));
            return js;
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Issue on getting dedicated technicians for the customer");
            throw new APIHTTPException("COM0004");
        }
    }
}
