/*
 * Builds the admin-facing details for QR-code enrollment on top of the shared base handler, with
 * the core QR handler of the same simple name doing the work. getEnrollmentDetails reads the
 * template and customer IDs and finds the template's group. It looks up the QR provisioning mode
 * for that group and asks the core handler for the QR payloads. It returns those payloads, the
 * template's Wi-Fi settings and the mode in a new JSON object.
 */
package com.me.mdm.server.enrollment.admin.google.amapi;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.AndroidEnrollmentHandlerUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.adminenroll.AndroidQRAssignUserCSVProcessor;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AMAPIQREnrollmentHandler extends BaseAdminEnrollmentHandler {

    public static Logger logger = Logger.getLogger("MDMEnrollment");

    public AMAPIQREnrollmentHandler(int templateType) {
        super(templateType);
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        // The fully qualified name is needed because the core class has the same simple name as
        // this one.
        return new com.me.mdm.core.enrollment.AMAPIQREnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        // The label is read from the operationLabel field of a fresh CSV processor instance.
        return new AndroidQRAssignUserCSVProcessor().operationLabel;
    }

    @Override
    public JSONObject getEnrollmentDetails(JSONObject enrollmentDetails) throws Exception {
        JSONObject enrollmentJSON = new JSONObject();
        AndroidEnrollmentHandlerUtil enrollmentHandlerUtil = new AndroidEnrollmentHandlerUtil();

        // getLong throws a JSONException when either key is missing or not numeric, so callers
        // must supply both IDs.
        Long templateID = enrollmentDetails.getLong("TEMPLATE_ID");
        Long customerID = enrollmentDetails.getLong("CUSTOMER_ID");

        // The provisioning mode is stored per template group, so the group ID is resolved first
        // and used for the lookup.
        Long provisioningTemplateID = new EnrollmentTemplateHandler().getTemplateGroupForTemplateId(templateID);
        int provisioningMode = enrollmentHandlerUtil.getQRProvisioningMode(provisioningTemplateID);

        com.me.mdm.core.enrollment.AMAPIQREnrollmentHandler qrEnrollmentHandler = new com.me.mdm.core.enrollment.AMAPIQREnrollmentHandler();
        JSONObject enrollmentQRs = qrEnrollmentHandler.getEnrollmentQRs(templateID, customerID, provisioningMode);
        // get throws if the core result lacks either QR key, so both qr_data and adv_qr_data must
        // be present.
        enrollmentJSON.put("qr_data" , enrollmentQRs.get("qr_data"));
        enrollmentJSON.put("adv_qr_data" , enrollmentQRs.get("adv_qr_data"));
        // Unlike the mode, the Wi-Fi configuration is keyed by the template ID itself.
        enrollmentJSON.put("wifi_config", enrollmentHandlerUtil.getWifiConfiguration(templateID));
        enrollmentJSON.put("provisioningMode", provisioningMode);
        return enrollmentJSON;
    }

    @Override
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel)
    {
        new AndroidEnrollmentHandlerUtil().addOrUpdateProvisioningMode(enrollmentTemplateModel);
    }
}
