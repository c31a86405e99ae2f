/*
 * Runs bulk enrollment from an uploaded CSV under the BulkEnroll operation label. POST turns on
 * the invitation and email flags only when a mail server is configured, and the SMS flag only when
 * SMS settings are configured, then hands the file to the parent. GET links the enrollment error
 * report, and DELETE clears the status.
 */
package com.me.mdm.api.core.csv;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

/**
 * APIRequestHandler to perform Bulk Enrollment operation
 */
public class EnrollmentCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonEnrollmentCSVAPIOperations();
        errorReport = "/bulkEnrollmentErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonEnrollmentCSVAPIOperations();
        // Without a mail server these flags are left out of inputJSON rather than set to false.
        if(ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            inputJSON.put("sendInvitation",true);
            inputJSON.put("sendEmail",true);
        }
        if(MDMApiFactoryProvider.getSMSAPI().isSMSSettingsConfigured()) {
            inputJSON.put("sendSMS",true);
        }
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonEnrollmentCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    private void performCommonEnrollmentCSVAPIOperations() throws APIHTTPException {
        className = EnrollmentCSVAPIRequestHandler.class.getSimpleName();
        operation = "BulkEnroll";
    }
}
