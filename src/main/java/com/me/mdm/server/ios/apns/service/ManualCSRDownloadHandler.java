/*
 * Gives the shared download flow the CSR file for manual signing and records each such download in
 * the usage trackers.
 */
package com.me.mdm.server.ios.apns.service;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;
import com.me.mdm.server.metracker.MEMDMTrackParamManager;
import com.me.mdm.server.tracker.mics.MICSFeatureTrackerUtil;

import java.util.logging.Level;

import org.json.JSONObject;

class ManualCSRDownloadHandler extends APNsDownloadImpl {

    ManualCSRDownloadHandler(Long customerID) throws Exception {
        super(customerID);
    }

    /**
     * Resolves the CSR path and regenerates the CSR when it cannot be read. If reading the CSR
     * info fails, SignCSR runs and the info is read once more; a second failure propagates. If
     * either the CSR or the private key file is missing or empty, SignCSR runs again but the call
     * still fails with COM0004, so only a later request can receive the regenerated files.
     */
    @Override
    protected String getFilePath(Long customerId) throws Exception {
        logger.log(Level.INFO,"Inside download Manual Csr Api Request()");
        String csrLocation = null; 
        String privateKeyLocation = null;
        JSONObject csrInfo = null;
        try{
            csrInfo = APNsCertificateHandler.getCSRInfo();
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception while retrieving csrInfo.. Going to try again..");
            APNsCertificateHandler.SignCSR(customerId);
            csrInfo = APNsCertificateHandler.getCSRInfo();
        }
        csrLocation = (String) csrInfo.get("CSR_LOCATION");
        privateKeyLocation = (String) csrInfo.get("PRIVATEKEY_LOCATION");
        // Both files must exist and be non-empty; the key is checked too, even though only the CSR
        // path is returned.
        if((!ApiFactoryProvider.getFileAccessAPI().isFileExists(csrLocation) || ApiFactoryProvider.getFileAccessAPI().getFileSize(csrLocation)==0) || (!ApiFactoryProvider.getFileAccessAPI().isFileExists(privateKeyLocation) || ApiFactoryProvider.getFileAccessAPI().getFileSize(privateKeyLocation)==0)){
            logger.log(Level.INFO, "Manual CSR download.. CSR file not found. Trying again..");
            APNsCertificateHandler.SignCSR(customerId);
            throw new APIHTTPException("COM0004");
        }
        return csrLocation;
    }
    
    /**
     * Increments the manual CSR download counter for this customer and reports the download to the
     * feature tracker.
     */
    @Override
    protected void addTrackingData()
    {
        MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "APPLE_APNS_MODULE", "MANUAL_SIGN_CSR_DOWNLOAD");
        MICSFeatureTrackerUtil.manualOrVendorSignedCSRDownloaded(false);
    }
}
