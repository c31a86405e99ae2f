package com.adventnet.sym.server.mdm.security.playintegrity;

/**
 * The outcome of a device's Play Integrity check: whether a verdict was had (valid) and which
 * integrity levels the device meets; a level stays null when the verdict did not say.
 */
public class PlayIntegrityDetails {

    private boolean valid;
    private Boolean basicIntegrity;
    private Boolean deviceIntegrity;
    private Boolean strongIntegrity;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Boolean getBasicIntegrity() {
        return basicIntegrity;
    }

    public void setBasicIntegrity(Boolean basicIntegrity) {
        this.basicIntegrity = basicIntegrity;
    }

    public Boolean getDeviceIntegrity() {
        return deviceIntegrity;
    }

    public void setDeviceIntegrity(Boolean deviceIntegrity) {
        this.deviceIntegrity = deviceIntegrity;
    }

    public Boolean getStrongIntegrity() {
        return strongIntegrity;
    }

    public void setStrongIntegrity(Boolean strongIntegrity) {
        this.strongIntegrity = strongIntegrity;
    }
}
