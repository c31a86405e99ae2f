package com.me.mdm.server.enrollment;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;
import com.me.mdm.core.enrollment.AndroidEnrollmentHandlerUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.googlemgmt.AndroidMgmtRequestProcessor;
import com.me.mdm.googlemgmt.GoogleESAUtil;
import com.me.mdm.googlemgmt.GoogleMgmtURIBuilder;
import com.me.mdm.googlemgmt.Model.AMAPIEnrollmentTokenRequest;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.enrollment.googlemgmt.GoogleMgmtEnrollmentManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Enrollment of Android devices through the Android Management API: a device of an enrollment
 * request enrolls with a one-time enrollment token of the customer's enterprise whose data names
 * the customer and the request (read back by the enrollment sync), under the enterprise's default
 * policy. The provisioning mode (of the device's template) picks what the device becomes: 1 fully
 * managed, 2 a work profile on the company owned device.
 */
public class MDMAndroidEnrollmentHandler extends MDMEnrollmentHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The provisioning mode of the template's group. */
    public int getAndroidTemplatesProvisioningMode(Long templateId) throws Exception {
        return new AndroidEnrollmentHandlerUtil().getQRProvisioningMode(new EnrollmentTemplateHandler().getTemplateGroupForTemplateId(templateId));
    }

    @Override
    public String getEnrollmentToken(Long enrollmentRequestId, Long customerId, int provisioningMode) throws Exception {
        JSONObject additionalData = new JSONObject();
        additionalData.put("customerID", customerId);
        additionalData.put("enrollmentRequestID", enrollmentRequestId);
        GoogleMgmtURIBuilder uriBuilder = new GoogleMgmtURIBuilder(new GoogleESAUtil(customerId, GoogleForWorkSettings.SERVICE_TYPE_AFW));
        EnrollmentToken token = new EnrollmentToken()
                .setAdditionalData(additionalData.toString())
                .setOneTimeOnly(true)
                .setPolicyName(uriBuilder.getPolicyName(GoogleMgmtEnrollmentManager.DEFAULT_POLICY_ID))
                .setAllowPersonalUsage(provisioningMode == 2 ? "PERSONAL_USAGE_ALLOWED" : "PERSONAL_USAGE_DISALLOWED");
        AMAPIEnrollmentTokenRequest request = new AMAPIEnrollmentTokenRequest().setEnrollmentToken(token);
        request.setCustomerID(customerId);
        EnrollmentToken created = new AndroidMgmtRequestProcessor(customerId).createEnrollmentToken(request).get(0);
        LOGGER.log(Level.INFO, "Enrollment token {0} made for enrollment request {1}", new Object[]{created.getName(), enrollmentRequestId});
        return created.getValue();
    }
}
