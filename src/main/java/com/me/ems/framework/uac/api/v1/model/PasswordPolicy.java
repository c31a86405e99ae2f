/*
 * Carries password rules between a JSONObject of stored settings and a Jackson bean. The
 * JSONObject constructor copies each setting into a field and derives passwordExpireConfigure from
 * whether an expiry is set; the no-argument constructor and setters serve JSON binding.
 */
package com.me.ems.framework.uac.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONObject;

/**
 * Unknown JSON properties are skipped on binding rather than making it fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordPolicy {
    Integer minimumLength;
    Integer preventReuseFor;
    Integer minimumSpecialChars;
    Integer minimumNumericChars;
    Integer passwordExpireAfter;
    /**
     * Jackson names these properties from the accessors, so this field is read and written as
     * loginNameUsageRestricted; the same holds for complexPasswordEnabled and
     * loginRestrictionEnabled.
     */
    Boolean isLoginNameUsageRestricted;
    Boolean isComplexPasswordEnabled;
    Boolean isLoginRestrictionEnabled;
    Boolean passwordExpireConfigure;

    public Boolean getComplexPasswordEnabled() {
        return isComplexPasswordEnabled;
    }

    public void setComplexPasswordEnabled(Boolean complexPasswordEnabled) {
        isComplexPasswordEnabled = complexPasswordEnabled;
    }

    public Boolean getLoginRestrictionEnabled() {
        return isLoginRestrictionEnabled;
    }

    public void setLoginRestrictionEnabled(Boolean loginRestrictionEnabled) {
        isLoginRestrictionEnabled = loginRestrictionEnabled;
    }

    public Boolean getLoginNameUsageRestricted() {
        return isLoginNameUsageRestricted;
    }

    public void setLoginNameUsageRestricted(Boolean loginNameUsageRestricted) {
        isLoginNameUsageRestricted = loginNameUsageRestricted;
    }

    public Integer getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(Integer minimumLength) {
        this.minimumLength = minimumLength;
    }

    public Integer getMinimumSpecialChars() {
        return minimumSpecialChars;
    }

    public void setMinimumSpecialChars(Integer minimumSpecialChars) {
        this.minimumSpecialChars = minimumSpecialChars;
    }

    public Integer getMinimumNumericChars() {
        return minimumNumericChars;
    }

    public void setMinimumNumericChars(Integer minimumNumericChars) {
        this.minimumNumericChars = minimumNumericChars;
    }

    public Integer getPreventReuseFor() {
        return preventReuseFor;
    }

    public void setPreventReuseFor(Integer preventReuseFor) {
        this.preventReuseFor = preventReuseFor;
    }

    public Integer getPasswordExpireAfter() {
        return passwordExpireAfter;
    }

    public void setPasswordExpireAfter(Integer passwordExpireAfter) {
        this.passwordExpireAfter = passwordExpireAfter;
    }

    public Boolean getPasswordExpireConfigure() {
        return passwordExpireConfigure;
    }

    public void setPasswordExpireConfigure(Boolean passwordExpireConfigure) {
        this.passwordExpireConfigure = passwordExpireConfigure;
    }

    public PasswordPolicy() {

    }

    public PasswordPolicy(JSONObject passwordPolicyDetails) {

        // getInt requires the key and a numeric value and throws JSONException otherwise, so
        // MIN_LENGTH, SPECIAL_CHAR_COUNT and PREVENT_REUSE_FOR must be present; optInt and
        // optBoolean fall back to 0 and false for the rest.
        setMinimumLength(passwordPolicyDetails.getInt("MIN_LENGTH"));
        setMinimumSpecialChars(passwordPolicyDetails.getInt("SPECIAL_CHAR_COUNT"));
        setMinimumNumericChars(passwordPolicyDetails.optInt("NUM_CHAR_COUNT"));
        setPreventReuseFor(passwordPolicyDetails.getInt("PREVENT_REUSE_FOR"));
        setPasswordExpireAfter(passwordPolicyDetails.optInt("PASSWORD_EXPIRE_AFTER"));
        // True only for a positive expiry: PASSWORD_EXPIRE_AFTER 90 gives passwordExpireAfter 90
        // and true, while a missing key gives 0 and false.
        setPasswordExpireConfigure(passwordPolicyDetails.optInt("PASSWORD_EXPIRE_AFTER") > 0);
        setLoginNameUsageRestricted(passwordPolicyDetails.optBoolean("IS_LOGIN_NAME_USAGE_RESTRICTED"));
        setComplexPasswordEnabled(passwordPolicyDetails.optBoolean("IS_COMPLEX_PASSWORD"));
        setLoginRestrictionEnabled(passwordPolicyDetails.optBoolean("ENABLE_LOGIN_RESTRICTION"));

    }
}
