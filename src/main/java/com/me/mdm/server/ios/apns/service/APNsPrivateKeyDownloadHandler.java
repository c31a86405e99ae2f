/*
 * Gives the shared download flow the private key location recorded in the CSR info. It is gated by
 * the same AllowToDownloadAPNsCert feature as the certificate download and fails with COM0013 when
 * that feature is off.
 */
package com.me.mdm.server.ios.apns.service;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

class APNsPrivateKeyDownloadHandler extends APNsDownloadImpl {

    APNsPrivateKeyDownloadHandler(Long customerID) throws Exception {
        super(customerID);
    }

    @Override
    protected String getFilePath(Long customerId) throws Exception {
        if(!MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowToDownloadAPNsCert")) {
            throw new APIHTTPException("COM0013");
        }
        return APNsCertificateHandler.getCSRInfo().getString("PRIVATEKEY_LOCATION") ;
    }

}
