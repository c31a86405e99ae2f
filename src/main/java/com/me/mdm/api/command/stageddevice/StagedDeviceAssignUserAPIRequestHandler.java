/*
 * Handles a PUT that assigns a user to a staged device. It passes the whole request, converted to
 * JSON, to CommandFacade.assignUser and returns a map holding only status 204.
 */
package com.me.mdm.api.command.stageddevice;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class StagedDeviceAssignUserAPIRequestHandler extends ApiRequestHandler
{
    @Override
    public Object doPut(final APIRequest apiRequest) throws APIHTTPException {
        try {
            CommandFacade commandFacade = new CommandFacade();
            commandFacade.assignUser(apiRequest.toJSONObject());
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 204);
            return responseJSON;
        }
        catch (JSONException ex) {
            logger.log(Level.SEVERE, "Exception occurred in assignUser", ex);
            // A JSONException from the conversion or the facade is logged as severe and rethrown
            // as a 500 APIHTTPException; other exceptions are not caught here.
            throw new APIHTTPException(500, "COM0005", new Object[0]);
        }
    }
}
