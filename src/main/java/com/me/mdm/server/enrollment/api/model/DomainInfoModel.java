package com.me.mdm.server.enrollment.api.model;

import com.adventnet.i18n.I18N;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainInfoModel {

    private String domain;
    /**
     * The field is primitive, so is_verified is false when the JSON leaves it out.
     */
    @JsonProperty("is_verified")
    private boolean isVerified;
    @JsonProperty("last_verified_time")
    private Long lastVerifiedTime;
    @JsonProperty("error_code")
    private Long errorCode;
    @JsonProperty("error_remarks")
    private String errorRemarks;
    @JsonProperty("apple_user_enrollment_template_domains_id")
    private Long appleUserEnrollmentTemplateDomainsId;

    /**
     * @return the appleUserEnrollmentTemplateDomainsId
     */
    public Long getAppleUserEnrollmentTemplateDomainsId() {
        return appleUserEnrollmentTemplateDomainsId;
    }

    /**
     * @param appleUserEnrollmentTemplateDomainsId the
     * appleUserEnrollmentTemplateDomainsId to set
     */
    public void setAppleUserEnrollmentTemplateDomainsId(Long appleUserEnrollmentTemplateDomainsId) {
        this.appleUserEnrollmentTemplateDomainsId = appleUserEnrollmentTemplateDomainsId;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the isVerified
     */
    public boolean getIsVerified() {
        return isVerified;
    }

    /**
     * @param isVerified the isVerified to set
     */
    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * @return the lastVerifiedTime
     */
    public Long getLastVerifiedTime() {
        return lastVerifiedTime;
    }

    /**
     * @param lastVerifiedTime the lastVerifiedTime to set
     */
    public void setLastVerifiedTime(Long lastVerifiedTime) {
        this.lastVerifiedTime = lastVerifiedTime;
    }

    /**
     * @return the errorRemarks
     */
    public String getErrorRemarks() {
        return errorRemarks;
    }

    /**
     * @param errorRemarks the errorRemarks to set
     */
    public void setErrorRemarks(String errorRemarks) {
        // The argument is treated as an I18N key and the translated text is stored. If lookup
        // throws, the key itself is stored and logged.
        try {
            errorRemarks = I18N.getMsg(errorRemarks);
        } catch (Exception e) {
            Logger.getLogger("MDMEnrollment").log(Level.SEVERE, "Cannot Get I18n value for key erroremarks hence supplying I18N key :{0} itself", errorRemarks);
        }
        this.errorRemarks = errorRemarks;
    }

    // stores the key as given, without I18N lookup
    public void setErrorRemarksasI18N(String i18nkey) {
        this.errorRemarks = i18nkey;
    }

    /**
     * @return the errorCode
     */
    public Long getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
    }

}
