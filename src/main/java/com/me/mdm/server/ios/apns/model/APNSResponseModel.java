/*
 * Written by Jackson as the answer of the certificate read and removal calls of
 * APNsCertificateImpl. NON_NULL drops every unset field, so a response with only errorCode and
 * errorMsg set carries just error_code and error_msg. The unrelated flags, error fields and file
 * content share one class, so each caller sets only the fields its answer needs.
 */
package com.me.mdm.server.ios.apns.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The customer's APNs certificate as stored (certificate columns in lower case) with the state of the upload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class APNSResponseModel {
    @JsonProperty("certificate_id")
    private Long certificate_id;
    @JsonProperty("company_name")
    private String company_name;
    @JsonProperty("apple_id")
    private String apple_id;
    /**
     * A single String here, although the request model takes a list of addresses under the same
     * email_address key.
     */
    @JsonProperty("email_address")
    private String email_address;
    @JsonProperty("topic")
    private String topic;
    /**
     * A plain Long, not a date type, so it is written as a bare number in whatever unit the setter
     * is given; expiry_date is handled the same way.
     */
    @JsonProperty("creation_date")
    private Long creation_date;
    @JsonProperty("expiry_date")
    private Long expiry_date;
    /**
     * Boxed, so an unset flag is left out of the JSON instead of being written as false.
     */
    @JsonProperty("apns_removed")
    private Boolean APNSRemoved;
    @JsonProperty("allowed_to_upload_apns_pem_file")
    private Boolean allowedToUploadAPNSPemFile;
    /**
     * A Boolean, so apple_devices_enrolled is written as true or false, not as a number.
     */
    @JsonProperty("apple_devices_enrolled")
    private Boolean appleDevicesEnrolledCount;
    @JsonProperty("error_code")
    private Integer errorCode;
    @JsonProperty("error_msg")
    private String errorMsg;
    /**
     * Text only, so binary file bytes must be put into a text form such as Base64 before they are
     * set.
     */
    @JsonProperty("file_content")
    private String fileContent;

    public Long getCertificate_id() {
        return certificate_id;
    }

    public void setCertificate_id(Long certificate_id) {
        this.certificate_id = certificate_id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getApple_id() {
        return apple_id;
    }

    public void setApple_id(String apple_id) {
        this.apple_id = apple_id;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Long getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(Long creation_date) {
        this.creation_date = creation_date;
    }

    public Long getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(Long expiry_date) {
        this.expiry_date = expiry_date;
    }

    public Boolean getAPNSRemoved() {
        return APNSRemoved;
    }

    public void setAPNSRemoved(Boolean APNSRemoved) {
        this.APNSRemoved = APNSRemoved;
    }

    public Boolean getAllowedToUploadAPNSPemFile() {
        return allowedToUploadAPNSPemFile;
    }

    public void setAllowedToUploadAPNSPemFile(Boolean allowedToUploadAPNSPemFile) {
        this.allowedToUploadAPNSPemFile = allowedToUploadAPNSPemFile;
    }

    public Boolean getAppleDevicesEnrolledCount() {
        return appleDevicesEnrolledCount;
    }

    public void setAppleDevicesEnrolledCount(Boolean appleDevicesEnrolledCount) {
        this.appleDevicesEnrolledCount = appleDevicesEnrolledCount;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
