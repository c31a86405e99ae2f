package com.me.mdm.core.lockdown.data;

/**
 * An app a Windows kiosk runs: a modern (store) app by its AppUserModelId, or a desktop app by its
 * path.
 */
public class LockdownApplication {

    public static final Integer MODERN_APP_TYPE = 1;
    public static final Integer DESKTOP_APP_TYPE = 2;

    public String identifier;

    public Integer appType;

    public String appName;

    public LockdownApplication() {
    }

    public LockdownApplication(String identifier, Integer appType, String appName) {
        this.identifier = identifier;
        this.appType = appType;
        this.appName = appName;
    }
}
