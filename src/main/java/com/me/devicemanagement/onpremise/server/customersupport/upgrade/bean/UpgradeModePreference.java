package com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the upgrade type was identified by the server (AUTO) or chosen by a technician (MANUAL); the code is
 * what is stored.
 */
public enum UpgradeModePreference {
    AUTO(1),
    MANUAL(2);

    private final int code;
    private static final Map<Integer, UpgradeModePreference> BY_CODE = new HashMap<>();

    static {
        for (UpgradeModePreference preference : values()) {
            BY_CODE.put(preference.code, preference);
        }
    }

    UpgradeModePreference(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The preference stored under the code; null for a code not listed. */
    public static UpgradeModePreference getUpgradeModePreferenceByCode(int code) {
        return BY_CODE.get(code);
    }
}
