/*
 * Defines the Red Hat certificate statuses as constants carrying codes 298 through 310 and message
 * keys. It groups their codes into fixed lists for status checks and maps a stored code back to
 * its constant. The lists read the constants' fields, so a changed code carries into them without
 * further edits.
 */
package com.me.uems.patch_mgmt.redhat_settings.constants;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Links each Red Hat certificate status to a numeric code and an I18N message key. Each constant
 * has its own code.
 */
public enum  RhCertStatusCode {

    CERT_YET_TO_UPLOAD_STATUS_CODE(298, "dc.patch.redhat.cert_status.yet_to_upload"),
    REQUESTING_CERT_STATUS_CODE(299, "dc.patch.redhat.cert_status.requesting_agent"),
    NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE(300, "dc.patch.redhat.cert_status.nominated_agent_yet_to_upload"),
    CERT_UPLOAD_SUCCESS_STATUS_CODE(301, "dc.patch.redhat.cert_status.upload_success"),
    CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE(302, "dc.patch.redhat.cert_status.zip_checksum_mismatch"),
    CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE(303, "dc.patch.redhat.cert_status.test_pack_download_failed"),
    CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE(304, "dc.patch.redhat.cert_status.test_pack_download_success"),
    CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE(305, "dc.patch.redhat.cert_status.cert_deleted"),
    CERT_EXPIRED_STATUS_CODE(306, "dc.patch.redhat.cert_status.cert_expired"),
    CERT_ABOUT_TO_EXPIRY_STATUS_CODE(307, "dc.patch.redhat.cert_status.cert_about_to_expiry"),
    CERT_UPLOAD_RETRY_EXCEEDED(308, "dc.patch.redhat.cert_upload_retry_exceeded"),
    AGENT_FAILED_TO_UPLOAD_CERT(309, "dc.patch.redhat.agent_cert_upload_failed"),
    AGENT_UNINSTALLED_STATUS_CODE(310, "dc.patch.redhat.agent_uninstalled_cert_upload_required");


    /**
     * Boxed Integer, so the lookup compares with equals; == would compare references for codes
     * this large, outside the small Integer cache.
     */
    private final Integer statusCode;

    private final String remark;

    RhCertStatusCode(Integer statusCode, String remark) {
        this.statusCode = statusCode;
        this.remark = remark;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getRemark() {
        return remark;
    }


    /**
     * Returns codes 301, 304 and 307; 307 (about to expire) counts as valid here and also appears
     * in the upload-failure list. Arrays.asList gives a new fixed-size list per call, so add or
     * remove throws UnsupportedOperationException.
     */
    public static List<Integer> getValidCertStatusList() {
        return Arrays.asList(CERT_UPLOAD_SUCCESS_STATUS_CODE.statusCode, CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.statusCode,
                CERT_ABOUT_TO_EXPIRY_STATUS_CODE.statusCode);
    }

    /**
     * Returns codes 302, 303 and 308.
     */
    public static List<Integer> getFailureStatusList() {
        return Arrays.asList(CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.statusCode, CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.statusCode, CERT_UPLOAD_RETRY_EXCEEDED.statusCode);
    }

    /**
     * Returns codes 298, 299, 300, 306, 307 and 309.
     */
    public static List<Integer> getCertificateUploadFailureStatusList() {
        return Arrays.asList(CERT_YET_TO_UPLOAD_STATUS_CODE.statusCode, REQUESTING_CERT_STATUS_CODE.statusCode, NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE.statusCode,
                CERT_EXPIRED_STATUS_CODE.statusCode, CERT_ABOUT_TO_EXPIRY_STATUS_CODE.statusCode, AGENT_FAILED_TO_UPLOAD_CERT.statusCode);
    }

    public static List<Integer> getCertificateFailureStatusList() {
        return Arrays.asList(CERT_UPLOAD_SUCCESS_STATUS_CODE.statusCode, CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.statusCode, CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.statusCode);
    }


    /**
     * Scans all thirteen constants in declaration order; 305 yields
     * CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE, while 311 or null yields empty, since no
     * constant's code equals it.
     */
    public static Optional<RhCertStatusCode> getRhCertStatus(Integer statusCode){
        return Arrays.stream(values()).filter(rhCertStatusCode -> rhCertStatusCode.getStatusCode().equals(statusCode)).findFirst();
    }

}
