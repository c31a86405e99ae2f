package com.me.dc.core.featureflags;

/**
 * Software deployment features that the licence allows. No licence rule allows the self service
 * portal here, so it stays off.
 */
public class SoftwareDeploymentFeatureFlags {

    public static Boolean isSSPAllowed() {
        return Boolean.FALSE;
    }
}
