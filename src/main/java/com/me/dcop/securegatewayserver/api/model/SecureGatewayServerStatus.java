/*
 * A plain Jackson-serialised status bean for the gateway server: a nullable status flag, build
 * number, host name and two forwarding switches.
 */
package com.me.dcop.securegatewayserver.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SecureGatewayServerStatus {

    /**
     * Boxed, so it can be null (status unknown), while the two primitive forwarding flags default
     * to false.
     */
    private Boolean sgsStatus;
    private String buildNumber;
    private String installedHostName;
    private boolean tcpForwardingEnabled;
    private boolean wssForwardingEnabled;

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getInstalledHostName() {
        return installedHostName;
    }

    public void setInstalledHostName(String installedHostName) {
        this.installedHostName = installedHostName;
    }

    public boolean isTcpForwardingEnabled() {
        return tcpForwardingEnabled;
    }

    public void setTcpForwardingEnabled(boolean tcpForwardingEnabled) {
        this.tcpForwardingEnabled = tcpForwardingEnabled;
    }

    public boolean isWssForwardingEnabled() {
        return wssForwardingEnabled;
    }

    public void setWssForwardingEnabled(boolean wssForwardingEnabled) {
        this.wssForwardingEnabled = wssForwardingEnabled;
    }

    /**
     * Pins the JSON name to "sgsStatus"; without it Jackson would derive a different name from the
     * all-capitals getter.
     */
    @JsonProperty("sgsStatus")
    public Boolean getSGSStatus() {
        return sgsStatus;
    }

    @JsonProperty("sgsStatus")
    public void setSGSStatus(Boolean sgsStatus) {
        this.sgsStatus = sgsStatus;
    }

    @Override
    public String toString() {
        // Only the two strings are quoted, so a null build number prints as buildNumber='null'.
        return "SecureGatewayServerStatus{" +
                "sgsStatus=" + sgsStatus +
                ", buildNumber='" + buildNumber + '\'' +
                ", installedHostName='" + installedHostName + '\'' +
                ", tcpForwardingEnabled=" + tcpForwardingEnabled +
                ", wssForwardingEnabled=" + wssForwardingEnabled +
                '}';
    }
}
