/*
 * Mutable holder for an app's platform type and its enterprise and MSI flags; all three fields are
 * boxed and start as null, so each getter returns null until its setter runs.
 */
package com.me.mdm.server.tracker.mics;

public class MICSTrackingAppDetails {

    private Integer  platformType;
    private Boolean isEnterprise;
    private Boolean isMsiApp;

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    /**
     * Unlike getIsMsiApp, this getter and its setter drop the "is" prefix of the field name.
     */
    public Boolean getEnterprise() {
        return isEnterprise;
    }

    public void setEnterprise(Boolean enterprise) {
        isEnterprise = enterprise;
    }

    public Boolean getIsMsiApp() {
        return isMsiApp;
    }

    public void setIsMsiApp(Boolean msiApp) {
        isMsiApp = msiApp;
    }
}
