package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSArray;

/**
 * This class extends IOSPayload and acts as the basis for creating new Mac Service Management policy profile
 *
 */
public class MacServiceMgmtPolicyPayload extends IOSPayload {

    public MacServiceMgmtPolicyPayload (int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        // The payload type is fixed; only the identity fields vary per profile.
        super(payloadVersion, "com.apple.servicemanagement",payloadOrganization, payloadIdentifier, payloadDisplayName);
    }
    
    public void setRules(NSArray nsA){
        // A later call replaces the whole Rules array.
        this.getPayloadDict().put("Rules", nsA);
    }
    
}
