/*
 * Jackson binds the snake_case JSON keys of an upload or change request to these fields, ignoring
 * unknown keys and leaving absent ones null, and the request then goes to the APNsCertificateImpl
 * methods. When the model is written back out, null fields are omitted.
 */
package com.me.mdm.server.ios.apns.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import java.util.List;

/**
 * An APNs certificate upload or change: the uploaded certificate (and, where imported, private key) files and the account it belongs to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class APNSRequestModel extends BaseAPIModel {
    @JsonProperty("certificate_file_upload_id")
    private Long certificateUploadID;
    @JsonProperty("private_key_file_upload_id")
    private Long privateKeyUploadID;
    @JsonProperty("apple_id")
    private String appleID;
    @JsonProperty("company_name")
    private String companyName;
    /**
     * The key is singular but takes a JSON array of addresses; with Jackson's default settings a
     * bare string does not bind to the List.
     */
    @JsonProperty("email_address")
    private List<String> notificationEmail;

    public Long getCertificateUploadID() {
        return certificateUploadID;
    }

    public void setCertificateUploadID(Long certificateUploadID) {
        this.certificateUploadID = certificateUploadID;
    }

    public Long getPrivateKeyUploadID() {
        return privateKeyUploadID;
    }

    public void setPrivateKeyUploadID(Long privateKeyUploadID) {
        this.privateKeyUploadID = privateKeyUploadID;
    }

    public String getAppleID() {
        return appleID;
    }

    public void setAppleID(String appleID) {
        this.appleID = appleID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public List<String> getNotificationEmail() {
        return notificationEmail;
    }

    public void setNotificationEmail(List<String> notificationEmail) {
        this.notificationEmail = notificationEmail;
    }
}
