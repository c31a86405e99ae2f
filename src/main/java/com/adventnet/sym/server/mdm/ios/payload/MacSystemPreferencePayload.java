package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSArray;

/**
 * This class creates system preference payload of the given payload type
 */
public class MacSystemPreferencePayload extends IOSPayload {

    public MacSystemPreferencePayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
        // Unlike the other Mac payloads, the type comes from the caller.
        super(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

	/**
	 * The caller picks the key, and each distinct key holds its own array.
	 */
	public void setPreferencePaneArray(String key, NSArray nsA) {
		getPayloadDict().put(key, nsA);
	}
    
}
