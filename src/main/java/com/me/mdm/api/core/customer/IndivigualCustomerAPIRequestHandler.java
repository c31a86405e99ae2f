/*
 * Serves a single customer: GET fetches it, PUT modifies it and DELETE removes it. Each call
 * passes the whole request JSON to CustomerFacade, and JSONException is mapped to COM0004.
 */
package com.me.mdm.api.core.customer;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.CustomerFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class IndivigualCustomerAPIRequestHandler  extends ApiRequestHandler {
    /**
     * One facade per handler instance, shared by GET, PUT and DELETE.
     */
    CustomerFacade customer =new CustomerFacade();

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject js = new JSONObject();
            js.put("status",200);
            js.put("RESPONSE",customer.getCustomer(apiRequest.toJSONObject()));

            return js;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        try {
            customer.deleteCustomer(apiRequest.toJSONObject());
            // DELETE replies with status 204 only and no RESPONSE key, unlike GET and PUT, which
            // wrap the facade result with status 200.
            return JSONUtil.toJSON("status", 204);
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    public Object doPut(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject js = new JSONObject();
            js.put("status",200);
            js.put("RESPONSE",customer.modifyCustomer(apiRequest.toJSONObject()));
            return js;
        } catch (JSONException ex) {
            throw new APIHTTPException("COM0004");
        }
    }
}
