/*
 * Gives the shared download flow in APNsDownloadImpl the path of the stored APNs certificate PEM
 * file. It refuses with COM0013 unless the AllowToDownloadAPNsCert feature is on.
 */
package com.me.mdm.server.ios.apns.service;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.io.File;

class APNsCertDownloadHandler extends APNsDownloadImpl {

    APNsCertDownloadHandler(Long customerID) throws Exception {
        super(customerID);
    }

    @Override
    protected String getFilePath(Long customerId) throws Exception {
        if(!MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowToDownloadAPNsCert")) {
            throw new APIHTTPException("COM0013");
        }
        return APNsCertificateHandler.getAPNsCertificateFolderPath() + File.separator + "APNsCertificate.pem";
    }

}
