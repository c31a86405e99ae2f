/*
 * Outcome codes: 0 failure, 1 success, 2 info. A map filled once at class load gives reverse
 * lookup from the code.
 */
package com.me.galderel.server.serverrequirements.constants;

import java.util.HashMap;
import java.util.Map;

public enum StatusConstants {

FAILURE_STATUS (0),
SUCCESS_STATUS (1),
INFO_STATUS(2);


int statusCode;
StatusConstants(int statusCode){
    this.statusCode=statusCode;
}

public int getStatusCode(){
    return statusCode;
}

private static final Map<Integer, StatusConstants> BY_STATUS_ID;
static {
    BY_STATUS_ID = new HashMap<>();
    for (StatusConstants e: values()) {
        BY_STATUS_ID.put(e.getStatusCode(), e);
    }
}

/**
 * Any code other than 0, 1 or 2 returns null.
 */
public static StatusConstants valueOfCode (int code) {
    return BY_STATUS_ID.get(code);
}

}
