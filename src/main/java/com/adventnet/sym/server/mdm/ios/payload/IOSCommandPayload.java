package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.UUID;

/**
 * An Apple MDM command: the root dictionary holds CommandUUID and the Command dictionary, which
 * holds RequestType and the request's own keys. toString() gives the XML property list sent to
 * the device.
 */
public class IOSCommandPayload extends IOSPayload {

    private String commandUUID = null;

    public IOSCommandPayload() {
        super();
        this.commandUUID = UUID.randomUUID().toString();
        this.getPayloadDict().put("CommandUUID", this.commandUUID);
        this.getPayloadDict().put("Command", new NSDictionary());
    }

    public NSDictionary getCommandDict() {
        return (NSDictionary) this.getPayloadDict().objectForKey("Command");
    }

    /**
     * Sets the RequestType and prefixes the command UUID with it, e.g. "Settings;abc".
     */
    public void setRequestType(String type) {
        this.getCommandDict().put("RequestType", type);
        this.commandUUID = type + ";" + this.commandUUID;
        this.getPayloadDict().put("CommandUUID", this.commandUUID);
    }

    public String getRequestType() {
        NSObject type = this.getCommandDict().objectForKey("RequestType");
        return type == null ? null : type.toString();
    }

    public String getCommandUUID() {
        return this.commandUUID;
    }

    /**
     * The UUID is written behind the request type, "RequestType;UUID", when a type is set.
     */
    public void setCommandUUID(String uuid) {
        String type = this.getRequestType();
        this.commandUUID = type != null ? type + ";" + uuid : uuid;
        this.getPayloadDict().put("CommandUUID", this.commandUUID);
    }

    /**
     * With isExtension the UUID is prefixed by the request type as in setCommandUUID(String);
     * otherwise the UUID is written as given.
     */
    public void setCommandUUID(String uuid, boolean isExtension) {
        if (isExtension) {
            this.setCommandUUID(uuid);
        } else {
            this.commandUUID = uuid;
            this.getPayloadDict().put("CommandUUID", uuid);
        }
    }
}
