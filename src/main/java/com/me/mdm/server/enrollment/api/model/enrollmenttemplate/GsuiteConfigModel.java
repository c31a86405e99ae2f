/*
 * Holds the settings read from the "chrome_config" section: an admin email, an auth code, a domain
 * and the dir_integ flag. Unknown keys are ignored, and each string field is null when its key is
 * missing.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GsuiteConfigModel extends BaseAPIModel
{
    @JsonProperty("admin_email")
    private String adminEmail;

    /**
     * Kept exactly as received and returned unchanged by getAuthCode.
     */
    @JsonProperty("auth_code")
    private String authCode;

    @JsonProperty("domain")
    private String domain;

    /**
     * Starts as false, so a body without "dir_integ" leaves it false. An explicit JSON null
     * replaces it with null, and getDirInteg then returns null.
     */
    @JsonProperty("dir_integ")
    private Boolean dirInteg = false;

    public void setAdminEmail(String adminEmail)
    {
        this.adminEmail = adminEmail;
    }

    public void setAuthCode(String authCode)
    {
        this.authCode = authCode;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setDirInteg(Boolean dirInteg)
    {
        this.dirInteg = dirInteg;
    }

    public String getAdminEmail()
    {
        return this.adminEmail;
    }

    public String getAuthCode()
    {
        return this.authCode;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public Boolean getDirInteg()
    {
        return this.dirInteg;
    }
}
