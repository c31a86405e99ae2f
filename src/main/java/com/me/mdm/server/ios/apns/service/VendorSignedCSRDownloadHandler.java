/*
 * Resolves the file to download for a vendor-signed CSR request for one customer, and records
 * download tracking. getFilePath first asks the certificate handler to sign the CSR, then reads
 * the signed file's location from the vendor-signed info. A signing exception, a false result or a
 * missing location all end in an APIHTTPException with code APNS013.
 */
package com.me.mdm.server.ios.apns.service;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;
import com.me.mdm.server.metracker.MEMDMTrackParamManager;
import com.me.mdm.server.tracker.mics.MICSFeatureTrackerUtil;

import java.util.logging.Level;

import org.json.JSONObject;

class VendorSignedCSRDownloadHandler extends APNsDownloadImpl {
    VendorSignedCSRDownloadHandler(Long customerId) throws Exception {
        super(customerId);
    }

    @Override
    protected String getFilePath(Long customerId) throws Exception {
        logger.log(Level.INFO, "Inside download Vendor Csr Api Request()");
        boolean isSignedCsrDownloadable = false;
        try {
            // An exception here is logged and leaves the flag false, so it ends in the same
            // APIHTTPException as an unsigned CSR.
            isSignedCsrDownloadable = APNsCertificateHandler.SignCSR(customerId);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception while Apns CSR signing..", ex);
        }
        String signedCsrLocation = null;
        if(isSignedCsrDownloadable){
            JSONObject vendorSignedInfo = APNsCertificateHandler.getVendorSignedInfo();
            // A missing VENDOR_SIGNED_CSR key yields the null default rather than an empty string,
            // so the null check below catches it.
            signedCsrLocation = vendorSignedInfo.optString("VENDOR_SIGNED_CSR", null);
        }
        if (signedCsrLocation!=null) {
            return signedCsrLocation;
        }
        else
        {
            logger.log(Level.INFO, "Vendor CSR download.. File Not found..");
            throw new APIHTTPException("APNS013");
        }
    }

    @Override
    public void addTrackingData() {
        MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "APPLE_APNS_MODULE", "PLIST_DOWNLOAD");
        MICSFeatureTrackerUtil.manualOrVendorSignedCSRDownloaded(Boolean.TRUE);
    }
}
