package com.adventnet.sym.server.osx.payload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One payload of a macOS configuration profile (.mobileconfig): its dictionary of keys, starting
 * with the keys every payload carries (PayloadVersion, PayloadOrganization, PayloadIdentifier,
 * PayloadDisplayName, PayloadType, PayloadUUID).
 */
public class OSXPayload {

    private final Map<String, Object> payloadDict = new LinkedHashMap<>();

    public OSXPayload(int version, String organization, String identifier, String displayName, String payloadType) {
        payloadDict.put("PayloadVersion", version);
        payloadDict.put("PayloadOrganization", organization);
        payloadDict.put("PayloadIdentifier", identifier);
        payloadDict.put("PayloadDisplayName", displayName);
        payloadDict.put("PayloadType", payloadType);
        payloadDict.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
    }

    protected void put(String key, Object value) {
        payloadDict.put(key, value);
    }

    public Map<String, Object> getPayloadDict() {
        return payloadDict;
    }
}
