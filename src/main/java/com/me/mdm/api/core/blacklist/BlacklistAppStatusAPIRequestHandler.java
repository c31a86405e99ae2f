/*
 * Answers a GET with the result of BlacklistPolicyFacade.getBlacklistingStatus for the request
 * JSON, wrapped under RESPONSE with status 200, and maps every failure onto an HttpException.
 */
package com.me.mdm.api.core.blacklist;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import org.json.JSONObject;

public class BlacklistAppStatusAPIRequestHandler extends ApiRequestHandler {
    BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();


    @Override
    public Object doGet(APIRequest request) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", blacklistPolicyFacade.getBlacklistingStatus(request.toJSONObject()));
            return responseJSON;
        } catch (SyMException e) {
            // A SyMException keeps its own error code and message in the HttpException that
            // replaces it.
            throw new HttpException(e.getErrorCode(), e.getMessage());
        }catch(HttpException e){
            throw e;
        }catch (Exception e){
            // Any other failure, JSON errors included, becomes a 400 with a null message.
            throw new HttpException(400,null);
        }
    }
}
