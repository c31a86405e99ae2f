package com.me.dc.core.featureflags;

/**
 * Scope-of-management features that the licence allows. No licence rule makes the distribution
 * server licence valid here, so it stays off.
 */
public class SoMFlags {

    public boolean isDSLicenseValid() {
        return false;
    }
}
