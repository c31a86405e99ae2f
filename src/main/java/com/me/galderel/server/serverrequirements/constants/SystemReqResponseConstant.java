/*
 * Key names for title, status code, status message and info entries. Each constant carries its key
 * string, and a key-to-constant map is filled when the class loads.
 */
package com.me.galderel.server.serverrequirements.constants;

import java.util.HashMap;
import java.util.Map;

public enum SystemReqResponseConstant {

    TITLE("title"),
    STATUS_CODE("statusCode"),
    STATUS_MESSAGE("statusMsg"),
    INFO("info");

    String key;


    SystemReqResponseConstant(String key) {
        this.key = key;
    }

    private static final Map<String, SystemReqResponseConstant> VALUE_BY_MESSAGE = new HashMap<>();

    static {
       for(SystemReqResponseConstant e  : values()) {
           VALUE_BY_MESSAGE.put(e.getKey(), e);
       }
    }
    /**
     * Returns the key exactly as declared, such as "statusMsg" for STATUS_MESSAGE.
     */
    public String getKey() {
        return key;
    }


}
