package com.me.mdm.core.auth;

/**
 * A key a purpose key generator hands out.
 */
public class APIKey {

    private final String keyValue;

    public APIKey(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getKeyValue() {
        return this.keyValue;
    }
}
