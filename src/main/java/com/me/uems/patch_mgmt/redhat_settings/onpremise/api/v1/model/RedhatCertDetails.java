/*
 * Mutable row of certificate state for one edition and resource. It holds a vendor URL, the client
 * cert, key and CA cert, an uploaded zip name and checksum, an expiry date, an auto-upload flag, a
 * retry count, and a status code with remark text and arguments. Three constructors cover a stored
 * row with an id, a new row without one, and a placeholder filled with "--" whose status and
 * remark come from an RhCertStatusCode. Validity is judged from the status code and expiry from
 * the date, and the retry check can switch the status to the retry-exceeded code.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model;

import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;

import java.sql.Timestamp;
import java.util.Date;

public class RedhatCertDetails {
    /**
     * Only the first constructor sets this, so rows built by the other two have a null id.
     */
    private Long id;
    private String edition;
    private Long resourceId;
    private String vendorUrl;
    private String clientCert;
    private String clientKey;
    private String caCert;
    private String zipFileName;
    private Date expiryDate;
    private Boolean isAutoUpload;
    private Integer retryCount;
    private String checksum;
    private Integer statusCode;
    private String remarks;
    private String remarkArgs;

    public RedhatCertDetails(Long id, String edition, Long resourceId, String vendorUrl, String clientCert, String clientKey, String caCert, String zipFileName, Date expiryDate, Boolean isAutoUpload, Integer retryCount, String checksum, Integer statusCode, String remarks, String remarkArgs) {
        this.id = id;
        this.edition = edition;
        this.resourceId = resourceId;
        this.vendorUrl = vendorUrl;
        this.clientCert = clientCert;
        this.clientKey = clientKey;
        this.caCert = caCert;
        this.zipFileName = zipFileName;
        this.expiryDate = expiryDate;
        this.isAutoUpload = isAutoUpload;
        this.retryCount = retryCount;
        this.checksum = checksum;
        this.statusCode = statusCode;
        this.remarks = remarks;
        this.remarkArgs = remarkArgs;
    }

    /**
     * Same as the full constructor, but leaves id null.
     */
    public RedhatCertDetails(String edition, Long resourceId, String vendorUrl, String clientCert, String clientKey, String caCert, String zipFileName, Date expiryDate, Boolean isAutoUpload, Integer retryCount, String checksum, Integer statusCode, String remarks, String remarkArgs) {
        this.edition = edition;
        this.resourceId = resourceId;
        this.vendorUrl = vendorUrl;
        this.clientCert = clientCert;
        this.clientKey = clientKey;
        this.caCert = caCert;
        this.zipFileName = zipFileName;
        this.expiryDate = expiryDate;
        this.isAutoUpload = isAutoUpload;
        this.retryCount = retryCount;
        this.checksum = checksum;
        this.statusCode = statusCode;
        this.remarks = remarks;
        this.remarkArgs = remarkArgs;
    }

    /**
     * Placeholder row: text fields become "--", the retry count is 0, expiry and remark args are
     * null, and status and remark are copied from the given code, which must be non-null.
     */
    public RedhatCertDetails(String edition, Long resourceId, Boolean isAutoUpload, RhCertStatusCode statusCode) {
        this.edition = edition;
        this.resourceId = resourceId;
        this.vendorUrl = "--";
        this.clientCert = "--";
        this.clientKey = "--";
        this.caCert = "--";
        this.zipFileName = "--";
        this.expiryDate = null;
        this.isAutoUpload = isAutoUpload;
        this.retryCount = 0;
        this.checksum = "--";
        this.statusCode = statusCode.getStatusCode();
        this.remarks = statusCode.getRemark();
        this.remarkArgs = null;
    }

    public Long getId() {
        return id;
    }

    public String getEdition() {
        return edition;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    public String getClientCert() {
        return clientCert;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getCaCert() {
        return caCert;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    /**
     * Wraps expiryDate in a new Timestamp with the same milliseconds; expiryDate must be set, and
     * the placeholder constructor leaves it null.
     */
    public Timestamp getExpiryDate() {
        return new Timestamp(expiryDate.getTime());
    }

    public Boolean isAutoUpload() {
        return isAutoUpload;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public String getChecksum() {
        return checksum;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getRemarkArgs() {
        return remarkArgs;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    public void setClientCert(String clientCert) {
        this.clientCert = clientCert;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setAutoUpload(Boolean autoUpload) {
        isAutoUpload = autoUpload;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setRemarkArgs(String remarkArgs) {
        this.remarkArgs = remarkArgs;
    }

    /**
     * True only when the stored status code is in the valid status list that RhCertStatusCode
     * supplies.
     */
    public boolean isCertificateValid() {
        return RhCertStatusCode.getValidCertStatusList().contains(this.statusCode);
    }

    /**
     * Only for auto-upload rows whose retry count has reached the limit, stores the retry-exceeded
     * code, its remark and the given args; in every other case nothing changes. Both retryCount
     * and isAutoUpload are unboxed here, so they must be non-null.
     */
    public void updateStatusOnRetryExceeds(String remarkArgs) {
        int MAX_RETRY = 10;
        // The limit is inclusive: a retryCount of 10 with auto-upload true triggers the change, 9
        // does not, and with auto-upload false no count does.
        if ((MAX_RETRY <= this.retryCount) && this.isAutoUpload) {
            setStatusCode(RhCertStatusCode.CERT_UPLOAD_RETRY_EXCEEDED.getStatusCode());
            setRemarks(RhCertStatusCode.CERT_UPLOAD_RETRY_EXCEEDED.getRemark());
            setRemarkArgs(remarkArgs);
        }
    }

    /**
     * Compares against the current system time, so the result can change between calls; expiryDate
     * must be non-null.
     */
    public boolean isCertificateExpired() {
        Date currentDate = new Date();
        return currentDate.after(expiryDate);
    }
}
