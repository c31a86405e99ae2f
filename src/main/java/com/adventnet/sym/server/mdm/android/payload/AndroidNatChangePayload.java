package com.adventnet.sym.server.mdm.android.payload;

import org.json.JSONException;

/**
 * The NAT change payload: the new NAT address and HTTPS port the Android agent moves to.
 */
public class AndroidNatChangePayload extends AndroidPayload {

    public AndroidNatChangePayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
        super(payloadVersion, "NatChange", payloadIdentifier, payloadDisplayName);
    }

    public void setNewNatAddress(String newNatAddress) throws JSONException {
        getPayloadJSON().put("NewNatAddress", newNatAddress);
    }

    public void setNewHTTPSPort(Integer newHttpsPort) throws JSONException {
        getPayloadJSON().put("NewHTTPSPort", newHttpsPort);
    }
}
