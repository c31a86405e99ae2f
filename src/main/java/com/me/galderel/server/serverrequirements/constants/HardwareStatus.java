/*
 * Hardware check levels, each with a display message and a numeric code from 0 to 3. Maps filled
 * once when the class loads give reverse lookup by message or by code.
 */
package com.me.galderel.server.serverrequirements.constants;

import java.util.HashMap;
import java.util.Map;

public enum HardwareStatus {

    INFORMATION("Information",0),
    SUFFICIENT("Sufficient",1),
    NEED_ATTENTION("Need Attention",2),
    CRITICAL("Critical",3);

    String message;
    int statusCode;
    HardwareStatus(String message,int statusCode){
        this.message=message;
        this.statusCode=statusCode;
    }
    
    private static final Map<String, HardwareStatus> VALUE_BY_MESSAGE = new HashMap<>();
    private static final Map<Integer, HardwareStatus> VALUE_BY_CODE = new HashMap<>();

    static {
        for (HardwareStatus e : values()) {
            VALUE_BY_MESSAGE.put(e.getMessage(), e);
            VALUE_BY_CODE.put(e.getStatusCode(), e);
        }
    }
    public String getMessage(){
        return message;
    }

    /**
     * Exact, case-sensitive match on the message, such as "Need Attention"; unknown text or null
     * gives null.
     */
    public static HardwareStatus valueOfMessage(String message) {
        return VALUE_BY_MESSAGE.get(message);
    }

    /**
     * Codes outside 0 to 3 give null.
     */
    public static HardwareStatus valueOfCode(int code) {
        return VALUE_BY_CODE.get(code);
    }

    public int getStatusCode(){
        return statusCode;
    }
}
