/*
 * Serves the customer collection endpoint: GET returns all customers and POST adds one. Each
 * passes the request JSON to CustomerFacade and wraps the result as RESPONSE with status 200.
 */
package com.me.mdm.api.core.customer;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.CustomerFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAPIRequestHandler extends ApiRequestHandler {

    /**
     * One facade per handler instance, used by both methods.
     */
    CustomerFacade customer =new CustomerFacade();
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject js = new JSONObject();
            js.put("status",200);
            js.put("RESPONSE",customer.getAllCustomer(apiRequest.toJSONObject()));
            return js;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject js = new JSONObject();
            js.put("status",200);
            js.put("RESPONSE",customer.addCustomer(apiRequest.toJSONObject()));
            return js;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }
}
