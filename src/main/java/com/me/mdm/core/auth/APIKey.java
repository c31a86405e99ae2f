package com.me.mdm.core.auth;

/**
 * A key a purpose key generator hands out.
 */
public class APIKey {

    /** The version of the device keys the agents send as encapiKey. */
    public static final String VERSION_2_0 = "2.0";

    private final String keyValue;

    public APIKey(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getKeyValue() {
        return this.keyValue;
    }
}
