/*
 * Handles a POST by sending the request JSON to BlacklistPolicyFacade.getBlacklistDashboardData
 * and returning the dashboard data under RESPONSE with status 200.
 */
package com.me.mdm.api.core.blacklist;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import org.json.JSONObject;

public class BlacklistDashboardAPIRequestHandler extends ApiRequestHandler {
    BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();

    @Override
    public Object doPost(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            responseJSON.put("RESPONSE",blacklistPolicyFacade.getBlacklistDashboardData(request.toJSONObject()));
            return responseJSON;
        }catch(HttpException e){
            throw e;
        }catch (Exception e){
            // Every other exception is reduced to a 400 with a null message, and its cause is not
            // kept.
            throw new HttpException(400,null);
        }
    }

}
