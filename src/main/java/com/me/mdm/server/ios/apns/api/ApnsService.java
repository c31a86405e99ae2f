package com.me.mdm.server.ios.apns.api;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsWakeUpProcessorWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The APNs actions of the REST API that act on the push connection itself.
 */
public class ApnsService {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * Checks that APNs takes the server's uploaded certificate. Without an uploaded certificate
     * this is APNS101; a refused certificate or an unreachable APNs is COM0004.
     */
    public void testConnection(BaseAPIModel requestModel) throws Exception {
        if (MDMUtil.getAPNSCertificateDetails().get("CERTIFICATE_FILE_NAME") == null) {
            throw new APIHTTPException("APNS101");
        }
        try {
            APNsWakeUpProcessorWrapper.testConnection();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "APNs connection test failed for customer " + requestModel.getCustomerId(), ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
