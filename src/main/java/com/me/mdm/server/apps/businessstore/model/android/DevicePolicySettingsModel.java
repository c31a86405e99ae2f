package com.me.mdm.server.apps.businessstore.model.android;

import java.util.Objects;

/**
 * The device policy settings the server keeps for a managed Google Play device: whether the
 * device may take every app of the store (allowAllAppsAccess) or only those the server makes
 * available. Two models are equal when their settings are.
 */
public class DevicePolicySettingsModel {

    private boolean allowAllAppsAccess;

    public boolean getAllowAllAppsAccess() {
        return allowAllAppsAccess;
    }

    public void setAllowAllAppsAccess(boolean allowAllAppsAccess) {
        this.allowAllAppsAccess = allowAllAppsAccess;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DevicePolicySettingsModel)) {
            return false;
        }
        return allowAllAppsAccess == ((DevicePolicySettingsModel) other).allowAllAppsAccess;
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowAllAppsAccess);
    }

    @Override
    public String toString() {
        return "DevicePolicySettingsModel{allowAllAppsAccess=" + allowAllAppsAccess + "}";
    }
}
