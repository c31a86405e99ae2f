/*
 * Lists the upgrade types, each with an integer code and a display name, and turns a code back
 * into its constant through a static map filled once when the class loads.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean;

import java.util.HashMap;
import java.util.Map;

public enum UpgradeType {
    RAPID(1, "Rapid"),
    REGULATED(2, "Regulated"),
    UNKNOWN(-1, "UNKNOWN"),;

    private int code;
    private String name;
    private static final Map<Integer, UpgradeType> UPGRADE_TYPE_MAP;

    static {

        UPGRADE_TYPE_MAP = new HashMap<>();
        for (UpgradeType myEnum : UpgradeType.values()) {
            // UNKNOWN is kept out of the map, so getUpgradeTypeByCode returns null for -1 as well
            // as for any code not listed here.
            if(myEnum != UpgradeType.UNKNOWN) {
                UPGRADE_TYPE_MAP.put(myEnum.getCode(), myEnum);
            }
        }
    }

    UpgradeType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return this.code;
    }

    public static UpgradeType getUpgradeTypeByCode(int code) {
        return UPGRADE_TYPE_MAP.get(code);
    }

}
