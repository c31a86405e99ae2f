package com.adventnet.sym.server.mdm.ios.payload;

/**
 * The Restrictions payload (com.apple.applicationaccess) of a profile.
 */
public class RestrictionsPayload extends IOSPayload {

    public RestrictionsPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        super(payloadVersion, "com.apple.applicationaccess", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    /** Whether the user may add or remove cellular plans (eSIM). */
    public void setAllowEsimModification(boolean value) {
        getPayloadDict().put("allowESIMModification", value);
    }

    /** Whether eSIM plans are kept when the device is erased. */
    public void setForcePreserveEsimOnErase(boolean value) {
        getPayloadDict().put("forcePreserveESIMOnErase", value);
    }
}
