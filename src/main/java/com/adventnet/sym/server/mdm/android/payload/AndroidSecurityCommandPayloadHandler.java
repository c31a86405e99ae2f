/*
 * Builds the Android command payload for clearing app data: a private helper sets the request type
 * and the command UUID, and the public method then attaches the request data that
 * ClearAppDataHandler returns for the given resource.
 */
package com.adventnet.sym.server.mdm.android.payload;

import com.me.mdm.server.inv.actions.ClearAppDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSecurityCommandPayloadHandler
{
    private static AndroidCommandPayload createCommandPayload(String commandName) throws JSONException
    {
        AndroidCommandPayload androidCommand = new AndroidCommandPayload();
        androidCommand.setRequestType(commandName);
        // The UUID is the command name itself, so every payload built here carries the same UUID
        // whatever the resource.
        androidCommand.setCommandUUID(commandName);
        return androidCommand;
    }    

    public static AndroidCommandPayload createClearAppDataCommandPayload(Long resourceId) throws Exception
    {
        AndroidCommandPayload androidCommand = createCommandPayload("ClearAppData");
        JSONObject commandRequest = new ClearAppDataHandler().getClearAppCommandRequestData(resourceId);
        androidCommand.setRequestData(commandRequest);
        return androidCommand;
    }
}
