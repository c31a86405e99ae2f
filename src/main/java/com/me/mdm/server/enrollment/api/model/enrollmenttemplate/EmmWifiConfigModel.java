/*
 * Holds Wi-Fi settings read from JSON: an SSID, a security type as free text and a password, each
 * null when its key is missing. Nothing here checks that the security type and password fit
 * together.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EmmWifiConfigModel
{
    @JsonProperty("ssid")
    private String ssid;

    @JsonProperty("security_type")
    private String securityType;

    /**
     * Stored and returned exactly as received.
     */
    @JsonProperty("password")
    private String password;

    public void setSSID(String ssid)
    {
        this.ssid = ssid;
    }

    public void setSecurityType(String securityType)
    {
        this.securityType = securityType;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getSSID()
    {
        return this.ssid;
    }

    public String getSecurityType()
    {
        return this.securityType;
    }

    public String getPassword()
    {
        return this.password;
    }
}
