/*
 * Mutable holder for one SCEP auto-renewal row, where the constructor fixes the config id and
 * setters fill the other fields. ScepRenewalSettingDAO fills it, and ScepCertRenewalHandler reads
 * the config id, day count and user id. The no-argument constructor leaves every field at 0 or
 * false.
 */
package com.adventnet.sym.server.mdm.certificates.scep.renewal;

public class ScepRenewalSetting {
    private long scepConfigId;
    private boolean isAutoRenewalEnabled;
    private int numberOfDaysPriorToExpiry;
    private long userId;

    public ScepRenewalSetting(){}

    public ScepRenewalSetting(long scepConfigId) {
        this.scepConfigId = scepConfigId;
    }

    public void setAutoRenewalEnabled(boolean autoRenewalEnabled) {
        isAutoRenewalEnabled = autoRenewalEnabled;
    }

    public void setNumberOfDaysPriorToExpiry(int numberOfDaysPriorToExpiry) {
        this.numberOfDaysPriorToExpiry = numberOfDaysPriorToExpiry;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getScepConfigId() {
        return scepConfigId;
    }

    public boolean isAutoRenewalEnabled() {
        return isAutoRenewalEnabled;
    }

    public int getNumberOfDaysPriorToExpiry() {
        return numberOfDaysPriorToExpiry;
    }

    public long getUserId() {
        return userId;
    }
}
