package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSDictionary;

import java.util.UUID;

/**
 * One Apple payload as a property-list dictionary. A configuration payload starts with the keys
 * every payload carries (PayloadVersion, PayloadType, PayloadOrganization, PayloadIdentifier,
 * PayloadDisplayName, PayloadUUID); the subclasses add their own keys to the same dictionary.
 * toString() gives the dictionary as an XML property list.
 */
public class IOSPayload {

    private NSDictionary payloadDict = null;

    public IOSPayload() {
        this.payloadDict = new NSDictionary();
    }

    public IOSPayload(int payloadVersion, String payloadType, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        this();
        this.payloadDict.put("PayloadVersion", payloadVersion);
        this.payloadDict.put("PayloadType", payloadType);
        this.payloadDict.put("PayloadOrganization", payloadOrganization);
        this.payloadDict.put("PayloadIdentifier", payloadIdentifier);
        this.payloadDict.put("PayloadDisplayName", payloadDisplayName);
        this.payloadDict.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
    }

    public NSDictionary getPayloadDict() {
        return this.payloadDict;
    }

    public void setPayloadDict(NSDictionary payloadDict) {
        this.payloadDict = payloadDict;
    }

    @Override
    public String toString() {
        return this.payloadDict.toXMLPropertyList();
    }
}
