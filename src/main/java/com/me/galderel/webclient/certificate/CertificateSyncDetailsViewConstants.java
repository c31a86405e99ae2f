/*
 * Holds the view ids, request parameter names, column property names and display strings used by
 * the certificate sync controller and transformer.
 */
package com.me.galderel.webclient.certificate;

/**
 * Constants used by the certificate sync details views.
 */
public class CertificateSyncDetailsViewConstants {

    /**
     * Request parameter whose presence, with any value, hides the action column.
     */
    public static final String isExport = "isExport";
    public static final String VALUE = "VALUE";
    public static final String EXECUTION_TIME = "CertificateSyncDetails.EXECUTION_TIME";
    public static final String SYNC_STATUS = "CertificateSyncDetails.SYNC_STATUS";
    /**
     * Status texts that the transformer writes for codes 2, 1 and 0.
     */
    public static final String SUCCEEDED = "Succeeded";
    public static final String FAILED = "failed";
    public static final String YET_TO_APPLY = "Yet to Apply";
    public static final String AGENT_LAST_CONTACT_TIME = "AgentContact.LAST_CONTACT_TIME"; //No I18N
    public static final String DS_LAST_CONTACT_TIME = "DisServerDetails.LAST_CONTACT_TIME"; //No I18N
    public static final String REMARKS = "CertificateSyncDetails.REMARKS";
    public static final String DS_STATUS = "DisServerDetails.DS_STATUS";
    public static final String CERTIFICATE_SYNC_STATUS_VIEW = "CertificateSyncStatusView";
    public static final String SDPCERTIFICATE_SYNC_STATUS_VIEW = "SDPCertificateSyncStatusView";
    public static final String DSCERTIFICATE_SYNC_STATUS_VIEW = "DSCertificateSyncStatusView";
    /**
     * Name of the request parameter the controller reads to filter by sync status.
     */
    public static final String syncStatus = "syncStatus";
    /**
     * Accepted lower-case values of that parameter; the controller maps them to 0, 1 and 2.
     */
    public static final String yettoapply="yettoapply";
    public static final String failed="failed";
    public static final String succeeded="succeeded";
}
