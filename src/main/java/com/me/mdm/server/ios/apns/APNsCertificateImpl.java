package com.me.mdm.server.ios.apns;

import com.me.mdm.server.ios.apns.model.APNSRequestModel;
import com.me.mdm.server.ios.apns.model.APNSResponseModel;

import javax.servlet.http.HttpServletRequest;

/**
 * The customer's APNs certificate as the APNs REST resource handles it: upload, read, change and
 * removal.
 */
public interface APNsCertificateImpl {

    void addApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception;

    APNSResponseModel getApnsCertificate(APNSRequestModel apnsRequestModel) throws Exception;

    APNSResponseModel removeApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception;

    void modifyApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception;
}
