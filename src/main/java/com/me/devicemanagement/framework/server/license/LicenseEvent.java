/*
 * Holds the new and old License of a license change, an AMS-renewal flag and a public map of old
 * license details, filled by the two-argument constructor or setters.
 */
package com.me.devicemanagement.framework.server.license;

import java.util.Map;
import java.util.Properties;

public class LicenseEvent {
    private License newLicenseObject;
    private License oldLicenseObject;

    /**
     * Defaults to false; neither constructor sets it.
     */
    private boolean isAMSRenewal;
    /**
     * Stays null unless a caller assigns it directly.
     */
    public Map<String, Properties> oldLicenseDetails = null;

    /**
     * Both licenses stay null until their setters run.
     */
    public LicenseEvent() {
    }
   
    public LicenseEvent(final License newLicenseObject, final License oldLicenseObject) {
        this.newLicenseObject = newLicenseObject;
        this.oldLicenseObject = oldLicenseObject;
    }
    
    public License getNewLicenseObject() {
        return newLicenseObject;
    }

    public void setNewLicenseObject(final License newLicenseObject) {
        this.newLicenseObject = newLicenseObject;
    }

    public License getOldLicenseObject() {
        return oldLicenseObject;
    }

    public void setOldLicenseObject(final License oldLicenseObject) {
        this.oldLicenseObject = oldLicenseObject;
    }

    public boolean getAMSRenewal() {
        return isAMSRenewal;
    }

    public void setAMSRenewal(boolean isAMSRenewal) {
        this.isAMSRenewal = isAMSRenewal;
    }
           
    
}
