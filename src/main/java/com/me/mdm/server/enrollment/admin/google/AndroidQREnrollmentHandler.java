package com.me.mdm.server.enrollment.admin.google;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.AndroidEnrollmentHandlerUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.adminenroll.AndroidQRAssignUserCSVProcessor;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import org.json.JSONObject;

/**
 * Server side of the Android QR code templates (type 22), over the core handler of the same name: the
 * template's details are the Wi-Fi network its QR code joins and its group's provisioning mode; users are
 * assigned in bulk by the Android QR assignment CSV.
 */
public class AndroidQREnrollmentHandler extends BaseAdminEnrollmentHandler {

    public AndroidQREnrollmentHandler(int templateType) {
        super(templateType);
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        return new com.me.mdm.core.enrollment.AndroidQREnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        return new AndroidQRAssignUserCSVProcessor().operationLabel;
    }

    @Override
    public JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception {
        Long templateId = requestJSON.getLong("TEMPLATE_ID");
        AndroidEnrollmentHandlerUtil util = new AndroidEnrollmentHandlerUtil();
        JSONObject details = new JSONObject();
        details.put("wifi_config", util.getWifiConfiguration(templateId));
        details.put("provisioningMode", util.getQRProvisioningMode(new EnrollmentTemplateHandler().getTemplateGroupForTemplateId(templateId)));
        return details;
    }

    @Override
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel) {
        new AndroidEnrollmentHandlerUtil().addOrUpdateProvisioningMode(enrollmentTemplateModel);
    }
}
