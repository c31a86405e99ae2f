/*
 * Builds the JSON for a Chrome MDM command on top of the payload object inherited from
 * ChromePayload. The constructor seeds a random command UUID and an empty "Command" object. The
 * setters then fill in the request type and data inside "Command", and the UUID and scope at the
 * top level. The commandUUID field mirrors the top-level "CommandUUID" key, and each setter that
 * changes the field rewrites that key.
 */
package com.adventnet.sym.server.mdm.chrome.payload;

import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCommandPayload extends ChromePayload
{
    String commandUUID=null;
    
    public Logger logger = Logger.getLogger("MDMLogger");
    
    public ChromeCommandPayload() throws JSONException
    {
       
        this.commandUUID=UUID.randomUUID().toString();
        JSONObject commandJSON = new JSONObject();
       
        // Both keys are written here because getCommandJSON later casts "Command" back to a
        // JSONObject and the setters rely on it being present.
        this.getPayloadJSON().put("CommandUUID", this.commandUUID);
        this.getPayloadJSON().put("Command",commandJSON);
    }
    
    protected JSONObject getCommandJSON() throws JSONException
    {
        JSONObject payloadJSON = this.getPayloadJSON();
        
        JSONObject commandJSON = (JSONObject)payloadJSON.get("Command");
        return commandJSON;
    }
    
    public void setRequestType(String type) throws JSONException
    {
        this.getCommandJSON().put("RequestType", type);
        // The type is prepended to the current UUID, so a second call prefixes it again, e.g. "A;"
        // then "B;" gives "B;A;<uuid>".
        this.commandUUID = type+";"+this.commandUUID;
        this.getPayloadJSON().put("CommandUUID",this.commandUUID);
    }
    
    public void setRequestData(Object RequestData) throws JSONException
    {
        this.getCommandJSON().put("RequestData", RequestData);
    }
    
    public String getCommandUUID()
    {
        return commandUUID;
    }
    
    public void setCommandUUID(String UUID) throws JSONException
    {

        // org.json's get throws JSONException when "RequestType" is absent, so setRequestType must
        // run before this method.
        String type = (String)this.getCommandJSON().get("RequestType");

        if(type!=null)
        {
            this.commandUUID = type+";"+UUID;
        }
        
        this.getPayloadJSON().put("CommandUUID", this.commandUUID);
    }
    
    public void setCommandUUID(String UUID, boolean isExtension) throws JSONException
    {
        if(isExtension)
        {
            this.setCommandUUID(UUID);
        }
        else
        {
            // This branch writes the given UUID unprefixed and leaves the field as it was, so
            // getCommandUUID keeps returning the earlier value.
            this.getPayloadJSON().put("CommandUUID", UUID);
        }
    }
    
    public void setScope(int scope) throws JSONException {
        // 1 targets the container, -1 leaves a placeholder to be filled in later
        if(scope == 1){
            this.getPayloadJSON().put("CommandScope", "container");
        }else if(scope == -1){
            this.getPayloadJSON().put("CommandScope", "%scope%");
        } else {
            // Any value other than 1 or -1, such as 0, is treated as device scope.
            this.getPayloadJSON().put("CommandScope", "device");
        }
    }
    
}
