/*
 * Builds the admin-facing details for zero-touch enrollment on top of the shared base handler,
 * with the core zero-touch handler of the same simple name doing the work. getEnrollmentDetails
 * reads the template and customer IDs and finds the template's group. It looks up the zero-touch
 * provisioning mode for that group and fetches the enrollment profile for that mode. It returns
 * the profile and the mode in a new JSON object, and provisioning-mode writes go to
 * AndroidEnrollmentHandlerUtil.
 */
package com.me.mdm.server.enrollment.admin.google.amapi;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.AndroidEnrollmentHandlerUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.adminenroll.AndroidZeroTouchAssignUserCSVProcessor;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AmapiZTEnrollmentHandler extends BaseAdminEnrollmentHandler {

    public static final Logger logger = Logger.getLogger("MDMEnrollment");

    public AmapiZTEnrollmentHandler(int templateType) {
        super(templateType);
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        // The fully qualified name is needed because the core class has the same simple name as
        // this one.
        return new com.me.mdm.core.enrollment.AmapiZTEnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        return new AndroidZeroTouchAssignUserCSVProcessor().operationLabel;
    }

    @Override
    public JSONObject getEnrollmentDetails(JSONObject enrollmentDetails) throws Exception {
        JSONObject ztEnrollmentContext = new JSONObject();
        AndroidEnrollmentHandlerUtil enrollmentHandlerUtil = new AndroidEnrollmentHandlerUtil();

        Long templateID = enrollmentDetails.getLong("TEMPLATE_ID");
        // getLong throws a JSONException when either key is missing or not numeric.
        Long customerID = enrollmentDetails.getLong("CUSTOMER_ID");

        Long provisioningTemplateID = new EnrollmentTemplateHandler().getTemplateGroupForTemplateId( templateID);
        // Uses the zero-touch lookup rather than the QR one, keyed by the template group ID.
        int provisioningMode = enrollmentHandlerUtil.getZTEProvisioningMode(provisioningTemplateID);

        com.me.mdm.core.enrollment.AmapiZTEnrollmentHandler qrEnrollmentHandler = new com.me.mdm.core.enrollment.AmapiZTEnrollmentHandler();
        String zt_profile = qrEnrollmentHandler.getZTEnrollmentProfile(templateID, customerID,  provisioningMode);
        // The profile is returned as a string under ztJSONFile, not parsed into a JSON object.
        ztEnrollmentContext.put("ztJSONFile" , zt_profile);
        ztEnrollmentContext.put("provisioningMode", provisioningMode);
        return ztEnrollmentContext;
    }

    @Override
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel)
    {
        new AndroidEnrollmentHandlerUtil().addOrUpdateProvisioningMode(enrollmentTemplateModel);
    }
}
