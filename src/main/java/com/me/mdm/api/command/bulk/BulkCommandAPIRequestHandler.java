/*
 * Handles a POST for a bulk device command. It reads the command name from the request, stores it
 * in the JSON body under the key Command, and passes the body to
 * CommandFacade.executeBulkDeviceCommand. It then replies with status 202.
 */
package com.me.mdm.api.command.bulk;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONException;
import org.json.JSONObject;

public class BulkCommandAPIRequestHandler extends ApiRequestHandler {
	   
	@Override
	public Object doPost(APIRequest apiRequest) throws APIHTTPException {
       try {
            CommandFacade commandFacade = new CommandFacade();                   
            String commandName = commandFacade.getCommandNameFromAPIRequest(apiRequest);
            JSONObject msgBody = apiRequest.toJSONObject();
            // Command is the same key the action command handlers read from their request map.
            msgBody.put("Command", commandName);//NO I18N
            new CommandFacade().executeBulkDeviceCommand(msgBody);
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 202);//NO I18N
            return responseJSON;
	    } catch (JSONException ex) {
	       throw new APIHTTPException("COM0004"); //No I18N
	    }
    }

}
